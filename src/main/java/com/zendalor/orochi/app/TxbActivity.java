/*
 * Adds nothing to SpStartupActivity; its onCreate only calls the parent's.
 */
package com.zendalor.orochi.app;

import android.os.Bundle;

public class TxbActivity extends SpStartupActivity {
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
}
