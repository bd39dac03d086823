// Retrofit (com.squareup.retrofit2:retrofit) under the names its callers use.
package com.syvonix.lib.applet.network.http

typealias ApiCallback<T> = retrofit2.Callback<T>
typealias ApiCallResponse<T> = retrofit2.Response<T>
typealias Call<T> = retrofit2.Call<T>
