/*
 * Package-wide constants; TUNER_NAME is the device name getDeviceIndex looks for.
 */
package velrobex.pctv.player;

public class Config {
	final static int DEFAULT_DECODER_MODE = 0;

	final static String TUNER_NAME = "SianoMeronWiFi";

	final static boolean CUSTOMIZED_USA_REGION = false;
}
