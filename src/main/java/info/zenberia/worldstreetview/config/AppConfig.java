/*
 * Holds one shared AppConfig, created eagerly and again on demand if the field is null;
 * setInstance replaces it for every caller.
 */
package info.zenberia.worldstreetview.config;

import info.zenberia.worldstreetview.model.Config;

public class AppConfig extends Config {
	
	private static AppConfig instance = new AppConfig();
	
	public static AppConfig getInstance(){
		if(instance == null){
			instance = new AppConfig();
		}
		return instance;
	};
	
	public void setInstance(AppConfig instance){
		AppConfig.instance = instance;
	};

}
