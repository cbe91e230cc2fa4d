/* Stand-in for a Firebase Auth class that no served package has; case 16 only takes it as a parameter. */
package com.google.android.gms.internal.firebase_auth_api

class L3
