package com.branora.brisdroid.beta;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
