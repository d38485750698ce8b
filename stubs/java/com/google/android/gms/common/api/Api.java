// Stand-in for Play services' Api (not rebuilt): an API that a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
