// Replacement for PostOffice (com.r0adkll.postoffice), which no registry serves: the entry point of its dialogs.
package com.r0adkll.postoffice;

import android.content.Context;

import com.r0adkll.postoffice.model.Delivery;

public class PostOffice {

	public static Delivery.Builder newMail(Context context) {
		return new Delivery.Builder(context);
	}
}
