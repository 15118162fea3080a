/*
 * Runs one API call off the main thread and reports the outcome through chainable callbacks that
 * are set before query(). onPreRequest runs first, onExec and onPreResponse run in the background,
 * then onResponse or onError runs, followed by onFinish. queryAPI turns server-reported errors,
 * including those found in Retrofit failure bodies, into ServerException.
 */
package com.veldalix.app.network

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.support.v4.os.AsyncTaskCompat
import bolts.Task
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseResult
import retrofit.RetrofitError

class AsyncRequest<T : ResponseResult>(val context: Context? = null) {
    val handler = if(context != null) Handler(context.getMainLooper()) else Handler()

    private var onPreRequest = {}
    /**
     * If query() runs before onExec is set, this default throws; doInBackground catches the
     * exception and hands it to onError.
     */
    private var onExec: () -> Response<T> = { throw IllegalArgumentException("No initialized") }
    private var onPreResponse: (response: T) -> Unit = {}
    private var onResponse: (response: T) -> Unit = {}
    private var onError: (exception: Exception) -> Unit = {}
    private var onFinish = {}

    /**
     * The single asyncTask is built along with the instance, and an AsyncTask may run only once,
     * so each AsyncRequest supports one query() call.
     */
    fun query(): AsyncTask<Void, Void, Pair<T?, Exception?>> {
        return AsyncTaskCompat.executeParallel(asyncTask)
    }

    val asyncTask = object : AsyncTask<Void, Void, Pair<T?, Exception?>>() {
        override fun onPreExecute() {
            onPreRequest()
        }

        override fun doInBackground(vararg params: Void): Pair<T?, Exception?> {
            return try {
                val result = queryAPI(onExec)
                // onPreResponse runs here on the background thread; if it throws, the result is
                // discarded and the exception goes to onError instead.
                onPreResponse(result)
                Pair(result, null)
            } catch (e: Exception) {
                Pair(null, e)
            }
        }

        override fun onPostExecute(result: Pair<T?, Exception?>) {
            if (result.first != null) {
                onResponse(result.first!!)
            } else if (result.second != null){
                onError(result.second!!)
            }
            onFinish()
        }
    }

    fun onPreRequest(cb: () -> Unit): AsyncRequest<T> {
        this.onPreRequest = cb
        return this
    }

    fun onExec(cb: () -> Response<T>): AsyncRequest<T> {
        this.onExec = cb
        return this
    }

    fun onResponse(cb: (response: T) -> Unit): AsyncRequest<T> {
        this.onResponse = cb
        return this
    }

    fun onPreResponse(cb: (response: T) -> Unit): AsyncRequest<T> {
        this.onPreResponse = cb
        return this
    }

    fun onError(cb: (exception: Exception) -> Unit): AsyncRequest<T> {
        this.onError = cb
        return this
    }

    fun onFinish(cb: () -> Unit): AsyncRequest<T> {
        this.onFinish = cb
        return this
    }

    companion object {
        fun <T : ResponseResult> queryAPI(query: () -> Response<T>): T {
            try {
                val result: Response<T> = query()
                // An error flag with a null error object falls through and returns result.result
                // as a success.
                if (result.isError) {
                    val serverError = result.error
                    if (serverError != null) {
                        throw ServerException(serverError, null)
                    }
                }
                return result.result
            } catch (e: ServerException) {
                throw e
            } catch (e: Exception) {
                // A Retrofit failure may still carry a server error in its body
                if (e is RetrofitError) {
                    try {
                        // A body that is not a Response fails the cast and is ignored, as is a
                        // null error, so e itself is rethrown.
                        val body = e.body
                        (body as Response<*>).error?.let { throw ServerException(it, e) }
                    } catch (se: ServerException) {
                        throw se
                    } catch (ignored: Exception) {
                        // ignored
                    }
                }
                throw e
            }
        }

        fun <T : ResponseResult> queryAPITask(query: () -> Response<T>): Task<T> {
            // Runs queryAPI on the Bolts background executor; any thrown exception leaves the
            // returned Task faulted.
            return Task.callInBackground<T> {
                queryAPI(query)
            }
        }
    }
}
