/*
 * Connects the BLE toy layer to Unity through one shared instance. Calls from Unity either go
 * straight to the base class or, for scanning and connecting, are posted to the main thread and
 * answered with SUCCESS before the work runs. Events coming back are flattened into
 * comma-separated strings and delivered with UnityPlayer.UnitySendMessage. Scanner events go to
 * the object named BLEToyScanner, and controller events and disconnects go to the object named by
 * the toy alias. Each controller message begins with the controller alias, so the Unity side can
 * tell the controllers of one toy apart.
 */
package com.raldalia.platform.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.utils.ByteUtils;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.BLEToyNativeBridge;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.RawIOController;
import com.raldalia.platform.toy.controller.RawInputController;
import com.raldalia.platform.toy.controller.ToyController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * Native Java Android bridge.
 *
 */
public class BLEToyUnityNativeBridge extends BLEToyNativeBridge {
	
	
	/**
	 * Name of the Unity object that receives scan, connect and connect-failure events.
	 */
	private static final String TOY_SCANNER_ALIAS = "BLEToyScanner";
	
	/**
	 * Created on the first call to getUnityNativeBridge and never cleared.
	 */
	private static BLEToyUnityNativeBridge mSharedBridge;
	private Handler mHandler;
	
	private BLEToyUnityNativeBridge() {
		// Bound to the main looper, so every posted action runs on the main thread in the order it
		// was posted.
		mHandler = new Handler(Looper.getMainLooper());
	}
		
	public static BLEToyUnityNativeBridge getUnityNativeBridge() {
		if (mSharedBridge == null) {
			mSharedBridge = new BLEToyUnityNativeBridge();
		}
		return mSharedBridge;
	}
	
	/**
	 * setContext runs later on the main thread. Because posts run in order, a connectToy or
	 * stopScan posted afterwards sees the context already set.
	 */
	public void initToyScanner(final Context context) {
		// Runs the action on the main thread
		mHandler.post(new Runnable() {
			@Override
            public void run() {
	            BLEToyUnityNativeBridge.super.setContext(context);
            }
		});
	}
	
	@Override
	public int connectToy(final String toyUniqueId) {
		// Runs the action on the main thread
		mHandler.post(new Runnable() {
			@Override
            public void run() {
                BLEToyUnityNativeBridge.super.connectToy(toyUniqueId);
            }
		});
		// SUCCESS only means the request was queued, and the result of the base call, made later,
		// is discarded.
		return SUCCESS;
	}
	
	@Override
	public int stopScan() {
		// Runs the action on the main thread
		mHandler.post(new Runnable() {
			@Override
            public void run() {
                BLEToyUnityNativeBridge.super.stopScan();
            }
		});
		// As with connectToy, this reports that the request was queued, not the base result.
		return SUCCESS;
	}

	
	/**
	 * All controllers of a toy share this Unity object and method, so the message text alone
	 * identifies the controller and the event.
	 */
	private void sendControllerUpdate(String message,ToyController toyController) {
		String methodName = "_RaldaliaBLEToyOnNativeControllerUpdated";
		UnityPlayer.UnitySendMessage(toyController.getToy().getAlias(), methodName, message);
	}
	
	/**
	 * Returns a comma delimited string containing toy controllers. 
	 * The string format is - [TOY CONTROLLER ALIAS],[TOY CONTROLLER TYPE]
	 * 
	 * @param toyAlias Required String - Toy Alias.
	 */
	public String getToyConfiguredControllers(String toyAlias) {
		List<ToyController> controllers = super.getConfiguredControllers(toyAlias);
		StringBuilder sb = new StringBuilder();
		for (ToyController toyController : controllers) {
			// A comma goes before every pair but the first, so controllers A and B of types T1 and
			// T2 give "A,T1,B,T2", and no controllers give an empty string.
			if (sb.toString().length() > 0) {
				sb.append(",");
			}
			String newController = String.format("%s,%s",toyController.getAlias(),toyController.getControllerType());
			sb.append(newController);
		}
		return sb.toString();
	}
	
	/**
	 * ledAliases and brightness are parallel arrays. brightness must be at least as long, and a
	 * repeated alias keeps the last brightness given for it.
	 */
	public int setLedsState(String toyAlias, String ledControllerAlias, String[] ledAliases, double[] brightness) {
		Map<String,Double> nativeDataStructure = new HashMap<String,Double>();
		for (int index = 0 ; index < ledAliases.length; index++) {
			nativeDataStructure.put(ledAliases[index],brightness[index]);
		}
		return super.setLedsState(nativeDataStructure, toyAlias, ledControllerAlias);
	}
	
	public int sendFile(String toyAlias, String fileControllerAlias, String fileName,int destiationDriveAsInt,byte[] data) { 
		return super.sendFile(toyAlias, fileControllerAlias, fileName,getDrive(destiationDriveAsInt), data);
	}
	
	public int formatDrive(String toyAlias, String fileControllerAlias, int destDriveAsInt){
		return super.formatDrive(toyAlias, fileControllerAlias, getDrive(destDriveAsInt));
	}
	
	/**
	 * Turns the integer drive number from Unity into the FileController.Drive that sendFile and
	 * formatDrive pass on.
	 */
	private FileController.Drive getDrive(int destiationDriveAsInt){
		return FileController.Drive.fromInt(destiationDriveAsInt);
	}
	
	@Override
	public void onToyConnected(RaldaliaToy toy) {
		String methodName = "_RaldaliaBLEToyScannerToyConnected";
		UnityPlayer.UnitySendMessage(TOY_SCANNER_ALIAS,methodName,toy.getAlias());
		
	}
	
	@Override
	public void onToyInfoFound(final ToyInfo toyInfo) {
		String methodName = "_RaldaliaBLEToyScannerToyInfoFound";
		UnityPlayer.UnitySendMessage(TOY_SCANNER_ALIAS,methodName,formatToyInfoMessage(toyInfo));
	}
	
	@Override
	public void onFailedToConnect(ToyInfo toyInfo) {
		String methodName = "_RaldaliaBLEToyScannerFailedToConnect";
		UnityPlayer.UnitySendMessage(TOY_SCANNER_ALIAS,methodName,formatToyInfoMessage(toyInfo));
	}
	
	private String formatToyInfoMessage(ToyInfo toyInfo) {
		// Both fields are written with %d, so type 3 and id 42 give "3,42".
		return String.format("%d,%d",toyInfo.getToyTypeId(),toyInfo.getUniqueId());
	}
	
	@Override
	public void onDiscreteTiltUpdated(
			com.raldalia.platform.toy.controller.accelerometer.AccelerometerController controller, int horizontal,
			int vertical) {
		String discreteTiltEvent = "_DiscreteTiltEvent";
		// A right tilt with vertical centred gives "alias,_DiscreteTiltEvent,1,5", using the
		// DiscreteTiltBehaviour codes.
		String message = String.format("%s,%s,%d,%d", controller.getAlias(),discreteTiltEvent,horizontal,vertical);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onContinuousTiltUpdated(
			com.raldalia.platform.toy.controller.accelerometer.AccelerometerController controller, double horizontal,
			double vertical) {
		String continuousTiltEvent = "_ContinuousTiltEvent";
		// %f writes six decimal places, with a decimal point.
		String message = String.format(Locale.US, "%s,%s,%f,%f", controller.getAlias(),continuousTiltEvent,horizontal,vertical);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onShake(com.raldalia.platform.toy.controller.accelerometer.AccelerometerController controller) {
		String shakeEvent = "_ShakeEvent";
		String message = String.format("%s,%s", controller.getAlias(),shakeEvent);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onUpdate(
			com.raldalia.platform.toy.controller.accelerometer.AccelerometerController controller, double x, double y, double z,
			int timestamp) {
		String rawEvent = "_RawEvent";
		// Locale.US keeps the decimal point a dot, so commas inside the numbers cannot be mistaken
		// for field separators, and x = 0.5 is written 0.500000.
		String message = String.format(Locale.US, "%s,%s,%f,%f,%f,%d", controller.getAlias(),rawEvent,x,y,z,timestamp);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onButtonControllerUp(ButtonController controller) {
		// The message is just the alias and the state, for example "alias,1" for a release and
		// "alias,0" for a press.
		String message = String.format("%s,%d", controller.getAlias(),1);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onButtonControllerDown(ButtonController controller) {
		String message = String.format("%s,%d", controller.getAlias(),0);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onElementAttached(HotspotController controller, String mapping,String elementId) {
		// Attach is coded "0" and detach "1", and the message reads alias, state, mapping, element
		// id.
		String attachState = "0";
		String message = String.format("%s,%s,%s,%s", controller.getAlias(),attachState,mapping,elementId);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onElementDetached(HotspotController controller, String mapping,String elementId) {
		String attachState = "1";
		String message = String.format("%s,%s,%s,%s", controller.getAlias(),attachState,mapping,elementId);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onDataUpdated(PiezoController controller, int message) {
		// Piezo data is sent as the alias and the integer value, with no event name.
		String data = String.format("%s,%d", controller.getAlias(),message);
		sendControllerUpdate(data,controller);
	}

	@Override
	public void onProgressUpdate(FileController controller, int percent, int trBytes, int totBytes) {
		String updateEvent = "_ProgressUpdateEvent";
		// Half of a 1024-byte transfer gives "alias,_ProgressUpdateEvent,50,512,1024".
		String message = String.format("%s,%s,%d,%d,%d", controller.getAlias(),updateEvent,percent,trBytes,totBytes);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onTransferComplete(FileController controller) {
		String transferCompleteEvent = "_TransferCompleteEvent";
		String message = String.format("%s,%s", controller.getAlias(),transferCompleteEvent);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onTransferFailed(FileController controller) {
		String transferFailedEvent = "_TransferFailedEvent";
		String message = String.format("%s,%s", controller.getAlias(),transferFailedEvent);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onDriveFormatComplete(FileController controller) {
		String formatCompleteEvent = "_FormatCompleteEvent";
		String message = String.format("%s,%s", controller.getAlias(),formatCompleteEvent);
		sendControllerUpdate(message,controller);
	}
	
	@Override
	public void onRawInputControllerUpdate(RawInputController controller,byte[] data) {
		// The bytes are sent as hex text from ByteUtils after the alias, with no event name
		// between them.
		String rawData = ByteUtils.toHex(data);
		String message = String.format("%s,%s", controller.getAlias(),rawData);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onRawIOControllerUpdate(RawIOController controller, byte[] data) {
		String rawData = ByteUtils.toHex(data);
		String message = String.format("%s,%s", controller.getAlias(),rawData);
		sendControllerUpdate(message,controller);
	}

	@Override
	public void onToyDisconnected(RaldaliaToy toy) {
		String methodName = "_RaldaliaBLEToyOnNativeDisconnected";
		// Disconnects go to the toy's own Unity object under a separate method name, with an empty
		// message.
		UnityPlayer.UnitySendMessage(toy.getAlias(),methodName,"");
	}
	
	
}
