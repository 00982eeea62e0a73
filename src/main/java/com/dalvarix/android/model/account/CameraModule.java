/*
 * Lists module names as enum constants and, when the class loads, fills a static map from each
 * constant's name to that constant.
 */
package com.dalvarix.android.model.account;

import java.util.Map;
import java.util.TreeMap;

/**
 * Composite of enums of modules.
 */
public enum CameraModule {
	IOBlocker,
	LSUMonitor,
	MultiViewPlayback,
	PeopleCounter,
	SearchOnMotion,
	ONVIFCamera,
	BetaCamera,
	DevelopmentCamera,
	HighResPnP,
	LsuStreamThrough,
	CMUltimate,
	FlashBack,
	EdgeRecording,
	InsuranceCompanyView,
	BodyShopView,
	FTPSettings,
	DelayedStream,
	BabyLive_BedManagement,
	MotionDetectionType,
	ZepCam,
	IChecker,
	FirmwareUpgradeOverview,
	OverrideClvrPartnerModule,
	ClvrCloudCamera,
	ClvrProfessional,
	ClvrProfessionalHuman,
	ClvrCloudCameraHuman;
	
	/**
	 * Keyed by name(), which is the exact constant spelling, for example
	 * OverrideClvrPartnerModule; the TreeMap keeps its keys in string order.
	 */
	static Map<String, CameraModule> nameMap = new TreeMap<String, CameraModule>();
	
	static {
		CameraModule[] modules = CameraModule.values();
		for(final CameraModule module : modules) {
			nameMap.put(module.name(), module);
		}
	}
	
}
