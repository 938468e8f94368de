/*
 * Stand-in for Anko's doAsync (the library is not served): runs the block on a background thread.
 */
package org.jetbrains.anko

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor: ExecutorService = Executors.newCachedThreadPool()

fun <T> T.doAsync(tarefa: T.() -> Unit): Future<*> = executor.submit { tarefa() }
