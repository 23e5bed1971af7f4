/*
 * Holder for a phone number and a name, both package-private.
 */
package com.telvafen.sip;

class UserInfo
{
	String number;
	String name;

	int getResId()
	{
		 int idx, r_max = 29;
		 int ndxHash = number.hashCode() % r_max;		 
		 idx = Math.max(0, Math.min(ndxHash % r_max, r_max - 1));
		 
		 return 0;
	}
}
