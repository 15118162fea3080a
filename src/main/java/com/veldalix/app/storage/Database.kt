/*
 * Lazily builds the shared DbHelperImpl and constructs both chat DAOs alongside it.
 */
package com.veldalix.app.storage

import com.veldalix.AppBase

val Database: DbHelperImpl by lazy {
  //initing DAOs
  DbHelperImpl(AppBase.instance).also { ChatMessageDAOImpl(); ChatDialogDAOImpl() }
}
