/*
 * Declares two no-argument callbacks, one for connecting and one for disconnecting.
 */
package com.valmetix.life.sql;

public interface InewAgreementListener {
	 void onConnect();
	 void onDisconnect();

}
