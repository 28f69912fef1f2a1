package com.valmetix.life.sql;

public interface InewAgreementListener {
	 void onconncet();
	 void ondisconect();

}
