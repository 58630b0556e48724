/*
 * Rewrites each request sent through the GraphQL client's OkHttp stack so it carries a JSON
 * content type and a bearer token. The token is read from the sign-in fragment when each request
 * is sent, and the method and body are copied unchanged.
 */
package com.calrerio.braneno.fragments.users_management;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class AuthHeaderInterceptor implements Interceptor {

    final SignInFragment.UserLoginTask loginTask;

    AuthHeaderInterceptor(SignInFragment.UserLoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public Response intercept(Chain chain) throws java.io.IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder()
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Bearer " + loginTask.signInFragment.accessToken)
                .method(original.method(), original.body());

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
