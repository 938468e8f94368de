/*
 * Stand-in for Firebase's push message (the push host is not rebuilt): carries the data map.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
