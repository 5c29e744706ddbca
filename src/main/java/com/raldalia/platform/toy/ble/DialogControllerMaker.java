package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.ControllerConfig;
import com.raldalia.platform.toy.controller.ToyController;

/**
 * Builds a Dialog controller by reflection, passing the config, the toy and the shared
 * component-id provider as constructor arguments.
 */
class DialogControllerMaker<TConfig extends ControllerConfig, TController extends ToyController> extends ControllerMaker<TConfig, TController> {

	private DialogBLEComponentIdProvider mComponentIdProvider;

	public DialogControllerMaker(Class<TConfig> configuration, Class<TController> controller, DialogBLEComponentIdProvider componentIdProvider) {
		super(configuration, controller);
		mComponentIdProvider = componentIdProvider;
	}

	@Override
	protected TController makeController(ControllerConfig config, RaldaliaToy toy) {

		// Validation runs outside the try, so its exceptions propagate unwrapped, and no
		// controller is built and no ids are drawn for an invalid config.
		config.validate();
		try {
			// Needs that exact public constructor; any failure, including an exception inside it,
			// is wrapped in RaldaliaToyException.
			return getControllerClass().getConstructor(getConfigurationClass(), RaldaliaToy.class, DialogBLEComponentIdProvider.class).newInstance(config, toy, mComponentIdProvider);
		} catch (Exception e) { 
			// The message names the configuration class, not the controller class.
			throw new RaldaliaToyException("Could not create toy controller of type " + getConfigurationClass(), e);
		}

	}
}
