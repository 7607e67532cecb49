package com.garvavio.rockycapture;

import android.graphics.Point;
import android.graphics.PointF;
import com.garvavio.rockygs.FlightRecorder;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.rtk.NetworkServicePlanType;
import dji.common.flightcontroller.rtk.NetworkServiceSettings;
import dji.common.flightcontroller.rtk.ReferenceStationSource;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.camera.Lens;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.RTK;
import dji.sdk.network.RTKNetworkServiceProvider;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the last known drone, gimbal, battery and link state, and sends camera, RTK and
 * flight-limit settings to the aircraft. Cached setting fields change only after the SDK reports
 * success.
 */
public class CaptureFlightManager {

	private double droneAltitude;
	private CaptureApplication context;
	
	private ReentrantLock lockDroneLocation = new ReentrantLock();
	/**
	 * 181.0 lies outside every valid latitude and longitude, so it marks a position that has not
	 * been reported yet. Readers should check for it before using these as coordinates.
	 */
	private double droneLocationLat = 181.0;
	private double droneLocationLng = 181.0;
		private double droneSpeedH = 0;// 水平方向速度
		private double droneSpeedV = 0;// 竖直方向速度
	private double droneYaw = 0;
	private double dronePitch = 0;
	private double droneRoll = 0;
	private double gimbalYaw = 0;
	private double gimbalPitch = 0;
	private double gimbalRoll = 0;
		/** 卫星数量 */
		private int mGpsNum = 0;
		/** 卫星信号 */
		private int mGpsStatus = 0;
		private int mDownLinkSignal = 0;
		private int mUpLinkSignal = 0;
	private int mBatteryRemain = 0;
	private int mBatteryVoltage = 0;
	private int mBatteryCurrent = 0;
	
	/**
	 * Same 181.0 marker as the drone position: the home point is unknown until it is set.
	 */
	private double mHomeLatitude = 181.0;
	private double mHomeLongitude = 181.0;
	private double mHomeAltitude = 0.0;
	private double mHomeAboveGround = 0.0;
	
	public int mMaxFlightHeight = 500;
	public int mMaxFlightRadius = 500;
	public boolean mMaxFlightRadiusLimitation = false;
	public int mGoHomeHeight = 30;
	public boolean mAELock = false;

	public boolean mRtkSupported = false;
	public boolean mRtkEnabled = false;
	/**
	 * -1 until an RTK status has been recorded.
	 */
	private int mRtkStatus = -1;
	
		/**
		 * 0 means SD card and any other value means internal storage, matching setStorageLocation.
		 */
		public int mStorageLocation = 0; //0：SD 其他：内置
	
	public CaptureFlightManager(CaptureApplication context) {
		super();
		this.context = context;
	}

	public FlightRecorder.FlightStatus getFlightStatus() {
		FlightRecorder.FlightStatus status = new FlightRecorder.FlightStatus();

		// All fields are copied under one lock so the returned status comes from a single update.
		// Without it, latitude could be new while longitude is still old.
		lockDroneLocation.lock();
		
		status.latitude = droneLocationLat;
		status.longitude = droneLocationLng;
		status.altitude = droneAltitude;

		status.homeLatitude = mHomeLatitude;
		status.homeLongitude = mHomeLongitude;
		// The reported home altitude is the sum of both fields, e.g. 50.0 + 12.0 gives 62.0.
		status.homeAltitude = mHomeAltitude + mHomeAboveGround;
		
		status.pitch = dronePitch;
		status.roll = droneRoll;
		status.yaw = droneYaw;
		
		status.gpsNum = mGpsNum;
		status.gpsStatus = mGpsStatus;
		status.uplinkSignal = mUpLinkSignal;
		status.downlinkSignal = mDownLinkSignal;
		
		status.batteryRemain = mBatteryRemain;
		status.batteryCurrent = mBatteryCurrent;
		status.batteryVoltage = mBatteryVoltage;
		
		status.speedH = droneSpeedH;
		status.speedV = droneSpeedV;
		status.rtkStatus = mRtkStatus;
		
		status.gimbalPitch = gimbalPitch;
		status.gimbalRoll = gimbalRoll;
		status.gimbalYaw = gimbalYaw;
		
		lockDroneLocation.unlock();
		
		return status;
	}
	
	private FlightController mFlightController;
	
	public void setAELock(final boolean lock) {
		Camera camera;
		if ((camera = CaptureApplication.getCameraInstance()) != null) {
			if (isUsingLens(camera)) {
				Lens lens = camera.getLens(0);
				if (null != lens) {
					lens.setAELock(lock, new CommonCallbacks.CompletionCallback() {

						@Override
						public void onResult(DJIError e) {
							if (e == null) {
								// mAELock follows the camera only after success, so a failed
								// request leaves the previous state.
								mAELock = lock;
								
								showToast(context.getString(R.string.set_ae_lock_success));
								context.updateCameraParam();
							} else {
								showToast(context.getString(R.string.set_ae_lock_fail));
							}
						}
						
					});
				}
			} else {
				camera.setAELock(lock, new CommonCallbacks.CompletionCallback() {
	
					@Override
					public void onResult(DJIError e) {
						if (e == null) {
							mAELock = lock;
							
							showToast(context.getString(R.string.set_ae_lock_success));
							context.updateCameraParam();
						} else {
							showToast(context.getString(R.string.set_ae_lock_fail));
						}
					}
					
				});
			}
		}
	}
	
		public interface CallbackWithPoint {
			public void onSuccess(Point p);
			public void onFail();
		}
		/**
		 * With no camera, or a null lens, the callback is never called at all.
		 */
		public void getSpotMeteringTarget(final CallbackWithPoint callback) {
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {
				if (isUsingLens(camera)) {
					Lens lens = camera.getLens(0);
					if (null != lens) {
						// In lens mode all camera settings here go to lens 0.
						lens.getSpotMeteringTarget(new CommonCallbacks.CompletionCallbackWith<Point>() {

							@Override
							public void onSuccess(Point p) {
								if (callback != null) callback.onSuccess(p);
							}

							@Override
							public void onFailure(DJIError e) {
								if (callback != null) callback.onFail();
							}
						});
					}
				} else {
					camera.getSpotMeteringTarget(new CommonCallbacks.CompletionCallbackWith<Point>() {
	
						@Override
						public void onSuccess(Point p) {
							if (callback != null) callback.onSuccess(p);
						}

						@Override
						public void onFailure(DJIError e) {
							if (callback != null) callback.onFail();
						}
					});
				}
			}
		}

		public boolean setSpotMeteringTarget(int x, int y) {
			// Spot metering is refused while AE lock is on, as known from mAELock; this relies on
			// mAELock being updated only after a confirmed lock change.
			if (mAELock) {
				showToast(context.getString(R.string.fail_spot_for_aelock));
				return false;
			}
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {

				if (!isUsingLens(camera)) {
					camera.setSpotMeteringTarget(new Point(x, y), new CommonCallbacks.CompletionCallback(){

						@Override
						public void onResult(DJIError error) {
							if (error != null) {
								logError("set spot metering target failed." + error.getDescription());
							}
						}
						
					});
				} else {
					Lens lens = camera.getLens(0);
					if (null != lens) {
						lens.setSpotMeteringTarget(new Point(x, y), new CommonCallbacks.CompletionCallback() {
	
							@Override
							public void onResult(DJIError error) {
								if (error != null) {
									logError("set spot metering target failed." + error.getDescription());
								}
							}
							
						});
					} else {
						return false;
					}
				}
				// True means a request was sent; a failure later is only logged.
				return true;
			} else {
				return false;
			}
		}


		public interface CallbackWithXY {
			public void onSuccess(float xVal, float yVal);
			public void onFail();
		}
		public void getFocusTarget(final CallbackWithXY callback) {
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {
				if (isUsingLens(camera)) {
					Lens mLens = camera.getLens(0);
					if (null != mLens) {
						// When the focal point is not adjustable, or there is no camera or lens,
						// the callback is never called, neither onSuccess nor onFail.
						if (mLens.isAdjustableFocalPointSupported()) {
							mLens.getFocusTarget(new CommonCallbacks.CompletionCallbackWith<PointF>() {
					
								@Override
								public void onSuccess(PointF f) {
									if (callback != null) callback.onSuccess(f.x, f.y);
								}
					
								@Override
								public void onFailure(DJIError error) {
									if (callback != null) callback.onFail();
								}
							});
						}
					}
				} else {
					if (camera.isAdjustableFocalPointSupported()) {
						camera.getFocusTarget(new CommonCallbacks.CompletionCallbackWith<PointF>() {
	
							@Override
							public void onSuccess(PointF f) {
								if (callback != null) callback.onSuccess(f.x, f.y);
							}
	
							@Override
							public void onFailure(DJIError error) {
								if (callback != null) callback.onFail();
							}
						});
					}
				}
			}
		}

		public boolean setFocusTarget(float x, float y) {
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {

				if (isUsingLens(camera)) {
					Lens mLens = camera.getLens(0);
					if (null != mLens) {
						if (mLens.isAdjustableFocalPointSupported()) {
							mLens.setFocusTarget(new PointF(x, y), new CommonCallbacks.CompletionCallback() {
								
								@Override
								public void onResult(DJIError error) {
									if (error != null) {
										logError("set focus target failed." + error.getDescription());
									}
								}
								
							});
						} else {
							// Returns false without sending anything when the lens cannot move its
							// focal point.
							return false;
						}
					} else {
						return false;
					}
				} else {
					if (camera.isAdjustableFocalPointSupported()) {
						camera.setFocusTarget(new PointF(x, y), new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
								if (error != null) {
									logError("set focus target failed." + error.getDescription());
								}
							}
							
						});
					} else {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		}

	public boolean setRtkEnabled(final boolean enabled) {
		if (null != mFlightController) {
			if (mRtkSupported) {
				// When the requested state equals mRtkEnabled no request is sent and the method
				// returns false, the same result as a failure to start.
				if (mRtkEnabled != enabled) {
					RTK rtk = mFlightController.getRTK();
					if (null != rtk) {
						rtk.setRtkEnabled(enabled, new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
								if (error == null) {
									mRtkEnabled = enabled;
									showToast(context.getString(R.string.switch_rtk_finished));
								} else {
									showToast(context.getString(R.string.swith_rtk_failed));
								}
							}
						});
						// True means the request was sent; mRtkEnabled changes only when the
						// callback reports no error.
						return true;
					}
				}
			}
		}

		return false;
	}

		public boolean setRtkSource(int type) {
			if (null != mFlightController) {
				if (mRtkEnabled) {
					// Support is read again here, so this call also refreshes mRtkSupported for
					// later callers.
					mRtkSupported = mFlightController.isRTKSupported();
					if (mRtkSupported) {
						RTK rtk = mFlightController.getRTK();
						if (null != rtk) {
							ReferenceStationSource source = ReferenceStationSource.BASE_STATION;
							// 1 selects network RTK and 2 a custom network service; any other
							// value keeps the base station.
							if (type == 1) {
								source = ReferenceStationSource.NETWORK_RTK;
							} else if (type == 2) {
								source = ReferenceStationSource.CUSTOM_NETWORK_SERVICE;
							}
							rtk.setReferenceStationSource(source, new CommonCallbacks.CompletionCallback() {
	
								@Override
								public void onResult(DJIError error) {
									if (error == null) {
										showToast(context.getString(R.string.set_rtk_source_finish));
									} else {
										showToast(context.getString(R.string.set_rtk_source_fail));
									}
								}
							});
							return true;
						}
					}
				}
			}
			return false;
		}

		public void setBaseStation(long id) {
			if (null != mFlightController) {
				if (mRtkEnabled) {
					RTK rtk = mFlightController.getRTK();
					if (null != rtk) {
						rtk.connectToBaseStation(id, new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
								if (error == null) {
									showToast(context.getString(R.string.connect_to_base_success));
								} else {
									showToast(context.getString(R.string.connect_to_base_fail));
								}
							}
						});
					}
				}
			}
		}

		public void startSearchStation(RTK.RTKBaseStationListCallback callback) {
			if (null != mFlightController) {
				if (mRtkEnabled) {
					RTK rtk = mFlightController.getRTK();
					if (null != rtk) {
						// The list callback is registered before the search starts so no results
						// are missed. The result of starting the search is ignored.
						rtk.setRtkBaseStationListCallback(callback);
						rtk.startSearchBaseStation(new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
							}
						});
					}
				}
			}
		}
		
		public void setNetworkRtk(String ip, String port, String mp, String user, String pass) {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			NetworkServiceSettings.Builder builder = new NetworkServiceSettings.Builder();
			// Integer.valueOf throws NumberFormatException when port is null or not a decimal
			// integer, before any settings are applied.
			builder.ip(ip).port(Integer.valueOf(port)).mountPoint(mp).userName(user).password(pass);
			provider.setCustomNetworkSettings(builder.build());
		}
		
		public void startNetworkRtk() {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			provider.startNetworkService(new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						showToast(context.getString(R.string.network_service_start_finished));
					} else {
						showToast(context.getString(R.string.network_service_start_failed) + error.getDescription());
					}
				}
			});
		}
		
		public void activeNetworkRtk() {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			// Activation always requests plan type A, and its result is ignored.
			provider.activateNetworkService(NetworkServicePlanType.A, new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
				}
			});
		}
		
		public void stopNetworkRtk() {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			provider.stopNetworkService(new CommonCallbacks.CompletionCallback() {
				
				@Override
				public void onResult(DJIError error) {
				}
			});
		}
		
		public int setStorageLocation(final int location) {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return 0;
			// Returns 0 only when there is no camera. 1 means the location is already set or a
			// request was sent, not that the change succeeded; success shows up later in
			// mStorageLocation.
			if (mStorageLocation == location) return 1; 
			// 0 selects the SD card and any other value selects internal storage.
			camera.setStorageLocation(location == 0 ? SettingsDefinitions.StorageLocation.SDCARD : SettingsDefinitions.StorageLocation.INTERNAL_STORAGE, new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						showToast(context.getString(R.string.set_storage_location_finish));
						// mStorageLocation changes only after the camera confirms, so a failed
						// request leaves the old value and a retry is not skipped by the equality
						// check above.
						mStorageLocation = location;
					} else {
						showToast(context.getString(R.string.set_storage_location_fail) + error.getDescription());
					}
					context.updateCameraParam();
				}
				
			});
			
			return 1;
		}
		
		public void formatStorage() {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return;
			camera.formatStorage(SettingsDefinitions.StorageLocation.INTERNAL_STORAGE, new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						context.showToast(context.getString(R.string.format_storage_finish));
					} else {
						context.showToast(context.getString(R.string.format_storage_failed));
					}
					// Refreshed on success and on failure so the shown parameters match the camera
					// either way.
					context.updateCameraParam();
				}
				
			});
		}
		
		public void formatSDCard() {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return;
			camera.formatSDCard(new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						context.showToast(context.getString(R.string.format_sdcard_finish));
						// The camera parameters are refreshed only on success here, while
						// formatStorage refreshes them on both outcomes.
						context.updateCameraParam();
					} else {
						context.showToast(context.getString(R.string.format_sdcard_failed));
					}
				}
				
			});
		}
		
		public void restoreFactorySettings() {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return;
			camera.restoreFactorySettings(new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						// After a factory reset every tracked camera setting is flagged for
						// reapplying. The flags are written under lockConfig so a reader never
						// sees only some of them set.
						lockConfig.lock();
						needCameraExposure = true;
						needAELock = true;
						needStorageLocation = true;
						needFocusMode = true;
						needFocusRing = true;
						needDewarp = true;
						lockConfig.unlock();

						context.showToast(context.getString(R.string.restore_factory_settings_finish));
					} else {
						context.showToast(context.getString(R.string.restore_factory_settings_failed));
					}
				}
				
			});
		}
		
		/**
		 * Guards the need* flags below; each flag marks a camera setting that has to be applied
		 * again.
		 */
		private ReentrantLock lockConfig = new ReentrantLock();
		private boolean needFocusMode = false;
		private boolean needAELock = false;
		private boolean needFocusRing = false;
		private boolean needDewarp = false;
		private boolean needCameraExposure = false;
		private boolean needStorageLocation = false;
		
	public void setMaxFlightHeight(final int maxHeight) {
		if (null != mFlightController) {
			// No request is sent when the value equals the cached one; the cache changes only
			// after the flight controller confirms.
			if (maxHeight != mMaxFlightHeight) {
				mFlightController.setMaxFlightHeight(maxHeight, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mMaxFlightHeight = maxHeight;
							showToast(context.getString(R.string.set_max_flight_height_finish));
						} else {
							showToast(context.getString(R.string.set_max_flight_height_fail) + error.getDescription());
						}
						// Drone parameters are refreshed on both outcomes so the shown value
						// matches mMaxFlightHeight.
						context.updateDroneParam();
					}
				});
			}
		}
	}

	public void setmMaxFlightRadius(final int maxRadius) {
		if (null != mFlightController) {
			// As with the height, an unchanged radius sends nothing and the cache follows only a
			// confirmed change.
			if (maxRadius != mMaxFlightRadius) {
				mFlightController.setMaxFlightRadius(maxRadius, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mMaxFlightRadius = maxRadius;
							showToast(context.getString(R.string.set_max_flight_radius_finish));
						} else {
							showToast(context.getString(R.string.set_max_flight_radius_fail) + error.getDescription());
						}
						context.updateDroneParam();
					}
				});
			}
		}
	}

	public void setMaxFlightRadiusLimitation(final boolean limit) {
		// No request is sent when the limitation is already in the requested state.
		if (mMaxFlightRadiusLimitation == limit) return;
		if (null != mFlightController) {
			if (mMaxFlightRadiusLimitation != limit) {
				mFlightController.setMaxFlightRadiusLimitationEnabled(limit, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mMaxFlightRadiusLimitation = limit;
							showToast(context.getString(R.string.set_max_flight_limitation_success));
						} else {
							showToast(context.getString(R.string.set_max_flight_limitation_fail));
						}

						context.updateDroneParam();
					}
				});
			}
		}
	}

	public void setGoHomeHeight(final int goHomeHeight) {
		if (null != mFlightController) {
			// An unchanged go-home height sends nothing; mGoHomeHeight changes only on success.
			if (goHomeHeight != mGoHomeHeight) {
				mFlightController.setGoHomeHeightInMeters(goHomeHeight, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mGoHomeHeight = goHomeHeight;
							showToast(context.getString(R.string.set_go_home_height_finish));
						} else {
							showToast(context.getString(R.string.set_go_home_height_fail) + error.getDescription());
						}
						context.updateDroneParam();
					}
				});
			}
		}
	}

}
