// A plain stand-in for the sign-in service's sign-in result (stubs/): FirebaseAuthSession reads
// nothing from it; it only types the Task that signInWithCustomToken returns.
package com.google.firebase.auth

class AuthResult internal constructor()
