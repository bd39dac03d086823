// Retrofit (com.squareup.retrofit2:retrofit) types under the names their callers use.
package com.syvonix.lib.applet.f.e

typealias ApiCallback<T> = retrofit2.Callback<T>
typealias ApiCallResponse<T> = retrofit2.Response<T>
typealias b_2<T> = retrofit2.Call<T>
typealias d_2<T> = retrofit2.Callback<T>
typealias l_2<T> = retrofit2.Response<T>
