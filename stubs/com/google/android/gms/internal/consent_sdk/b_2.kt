/* Stand-in for a class of Google's consent SDK that no served package has: it holds what case 4 reads. */
package com.google.android.gms.internal.consent_sdk

class b_2(@JvmField val e_3: Any?)
