/*
 * Runs the OrochiActivity game screen over one engine library, "orochi", loaded through the base
 * onCreate.
 */
package com.zendalor.orochi.app;

import com.zendalor.orochi.lib.OrochiActivity;

/**
 * The game screen.
 */
public class OrochiSamplesActivity extends OrochiActivity {

	public static final String[] GAME_LIB_NAMES = {"orochi"};

	@Override
	protected String[] getLibraryNames() {
		return GAME_LIB_NAMES;
	}
}
