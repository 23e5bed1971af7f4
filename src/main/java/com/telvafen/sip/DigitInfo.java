package com.telvafen.sip;

/**
 * Holds a pool id and a resource id; both stay 0 until assigned.
 */
class DigitInfo {
	int poolId;
	int resId;  // resource id
}
