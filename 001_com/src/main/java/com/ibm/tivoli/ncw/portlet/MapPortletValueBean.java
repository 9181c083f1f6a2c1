/*
 * Carries a map portlet's chosen map name, sound URL and refresh rate as strings, plus a list of
 * label/value pairs for map options; height, previous height and the customizer flag come from
 * PortletValueBean.
 */
package com.ibm.tivoli.ncw.portlet;

import java.util.List;

import org.apache.struts.util.LabelValueBean;

public class MapPortletValueBean extends PortletValueBean {
	private String mapName;

	private List<LabelValueBean> allMaps;

	private String soundUrl;

	private String refreshRate;

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public List<LabelValueBean> getAllMaps() {
		return allMaps;
	}

	public void setAllMaps(List<LabelValueBean> allMaps) {
		this.allMaps = allMaps;
	}

	public String getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(String refreshRate) {
		this.refreshRate = refreshRate;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	public void setSoundUrl(String soundUrl) {
		this.soundUrl = soundUrl;
	}
}
