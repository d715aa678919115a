// A plain stand-in for the sign-in service's token result (stubs/): only what FirebaseAuthSession reads.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
