/*
 * Lets the response callback pass the sign-in fragment's login-error dialog to the main-thread
 * handler as a Runnable.
 */
package com.calrerio.braneno.fragments.users_management;

class LoginErrorRunnable implements Runnable {

    final LoginResponseCallback responseCallback;

    LoginErrorRunnable(LoginResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public void run() {
        responseCallback.loginTask.signInFragment.showLoginError();
    }
}
