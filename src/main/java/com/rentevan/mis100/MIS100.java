/*
 * Drives a USB iris scanner from an Android app, in this order: SetApplicationContext, then Init,
 * then AutoCapture, then UnInit, then Dispose. SetApplicationContext registers a broadcast
 * receiver and asks for USB permission. Once permission is granted, the receiver opens the device
 * and keeps its file descriptor in fd. Init uses fd to get a native handle, stored in gbldevice,
 * and fills DeviceInfo; AutoCapture, StopAutoCapture and UnInit all work through that handle.
 * OnMIS100AutoCaptureCallback turns each preview frame into a PNG for the MIS100Event and keeps
 * the latest quality, which AutoCapture copies into IrisData. Most methods record their outcome
 * with SetLastError.
 */
package com.rentevan.mis100;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class MIS100 implements mis100api.MIS100NativeEvent
{	
	/**
	 * Receives attach, detach and preview callbacks; the receiver skips them when this is null.
	 */
	private MIS100Event mis100Event = null;
	private Context context = null;
	private UsbManager mManager;
	private final String ACTION_USB_PERMISSION = "com.rentevan.mis100v2.USB_PERMISSION";
	private DeviceInfo deviceInfo = null;
	/**
	 * Message for the last negative error code, or empty after success or a non-negative code.
	 */
	private String ErrorString = "";
	/**
	 * Native handle from MIS100Init; 0 means not initialized, which GetCertification, AutoCapture,
	 * StopAutoCapture and UnInit test.
	 */
	private long gbldevice = 0;
	/**
	 * Starts true, so Init only requests permission until the receiver sees a grant for the
	 * scanner.
	 */
	private boolean isHasPermissionDenied = true;
	/**
	 * Lets a repeated Init return 0 at once; cleared by UnInit, a failed Init and a detach.
	 */
	private boolean isInitSuccess = false;
	private String certificate = "";
	/**
	 * Descriptor of the open USB connection; 0 before a grant and after a detach. Passed to the
	 * native connection, make and model calls.
	 */
	private int fd = 0;
	private UsbDeviceConnection deviceConn = null;
	/**
	 * True only while AutoCapture is inside the native capture call, so UnInit knows to stop it
	 * first.
	 */
	private boolean isCaptureRunning = false;
    /**
     * Quality from the latest preview callback; AutoCapture resets it to 0 and copies it into
     * IrisData.
     */
    int quality = 0;
	
	/**
	 * Only stores the listener; no USB work happens until SetApplicationContext.
	 */
	public MIS100(MIS100Event event)
	{
		SetLastError(0);
		mis100Event = event;
		deviceInfo = new DeviceInfo();
		certificate = "";
	}
		
	/**
	 * Gets the UsbManager, listens for permission answers and attach or detach broadcasts, then
	 * requests permission for a scanner already plugged in. Returns false with an
	 * unhandled-exception error if any step throws.
	 */
	public boolean SetApplicationContext(Context context)
	{
		try
		{
			SetLastError(0);
			this.context = context;
			mManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// The permission answer is the app's own broadcast: from Android 13 the receiver is not exported, as
			// an app targeting Android 14 must say.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				this.context.registerReceiver(mUsbReceiver, filter);
			}
			// Hands this object, as a mis100api.MIS100NativeEvent, to the native wrapper.
			mis100api.SetContext(this);
			// A device attached before registration sends no attach broadcast, so permission is
			// requested here directly.
			FindDeviceAndRequestPermission();
			return true;
		}
		catch (Exception ex)
		{
			Log.d("SetApplicationCon.Ex", ex.toString());
			SetLastError(mis100api.MIS100_E_UNHANDLEDEXCEPTION);
			return false;
		}				
	}

	public String GetSDKVersion()
	{
		try
		{
			// An exception gives an empty string and an unhandled-exception error.
			return String.valueOf(mis100api.MIS100GetSDKVersion());
		}
		catch (Exception ex)
		{
			Log.d("GetSDKVersion.Ex", ex.toString());
			SetLastError(mis100api.MIS100_E_UNHANDLEDEXCEPTION);
			return "";
		}				
	}
	
	public boolean IsConnected()
	{
		SetLastError(0);
		try
		{
			// A result of 0 for the current fd counts as connected; any other value is recorded as
			// no device.
			int ret = mis100api.MIS100DeviceConnected(fd);
			if(ret == 0)
			{
				return true;
			}
			
			SetLastError(mis100api.MIS100_E_NO_DEVICE);
		}
		catch (Exception ex)
		{			
			Log.d("IsConnected.Ex", ex.toString());
			SetLastError(mis100api.MIS100_E_UNHANDLEDEXCEPTION);
		}
		
		return false;
	}
	
	/**
	 * Checks run in order: connection, early return when already initialized, permission, then
	 * native init. Each failure returns its code with isInitSuccess false.
	 */
	public int Init()
	{
		if(IsConnected() == false)
		{
 			isInitSuccess = false;
 			return mis100api.MIS100_E_NO_DEVICE;
		}
		
		// A repeated Init after success neither reopens the device nor resets DeviceInfo.
		if(isInitSuccess)
		{
			return 0;
		}

        // Permission not granted yet, so it is requested again; the caller should retry after
        // OnDeviceAttached reports a grant.
        if (isHasPermissionDenied == true) {
            isInitSuccess = false;
            FindDeviceAndRequestPermission();
            return mis100api.MIS100_E_NOPERMISSION;
        }
 
        int ret = 0;
        // A fresh DeviceInfo and an empty certificate keep a failed init from showing an earlier
        // device's details.
        deviceInfo = new DeviceInfo();
		certificate = "";
        try {
            byte[] serial = new byte[10];
            int[] level = new int[1];
            byte[] UUID = new byte[37];
            long devicevar = 0;
            // The handle is only stored after MIS100LastErrorCode reports 0.
            devicevar = mis100api.MIS100Init(serial, 80, 16384, fd);
            ret = mis100api.MIS100LastErrorCode();
            if (ret != 0) {
                isInitSuccess = false;
                mis100api.CheckError(ret);
                return ret;
            }
            else
            {
            gbldevice = devicevar;
            		
            // A zero handle with no error code still counts as failure and is reported as a memory
            // error.
            if (gbldevice == 0) {
                isInitSuccess = false;
                ret = mis100api.MIS100_E_MEMORY;
                SetLastError(ret);
                    return ret;
                }
            // Serial cleanup example: the bytes of "AB-12" followed by zero bytes trim to "AB-12",
            // and dropping every non-word character gives "AB12".
            String str = new String(serial, "ASCII").trim();
            str = str.replaceAll("\\W", "").trim();


            int h = mis100api.MIS100GetHeight(gbldevice);
            int w = mis100api.MIS100GetWidth(gbldevice);
            deviceInfo._Height = h;
            deviceInfo._Width = w;

            // Make and model are looked up by fd, not by the handle.
            String Make = mis100api.MIS100GetMake(fd);
            String Model = mis100api.MIS100GetModel(fd);

            deviceInfo._Make = Make;
            deviceInfo._Model = Model;

            deviceInfo._SerialNo = str;
			certificate = "STQC,PIV";
            isInitSuccess = true;
        }
        }
        catch (Exception ex) {
            ret = mis100api.MIS100_E_UNHANDLEDEXCEPTION;
            isInitSuccess = false;
        }
        finally {

            // Runs on every exit from the try, the early returns included, so ErrorString matches
            // the returned code.
            SetLastError(ret);
        }

        return ret;
    }
	
	public DeviceInfo GetDeviceInfo()
	{
		return deviceInfo;
	}
	
	public String GetCertification() {

		// Returns the certificate only while a device is initialized; after UnInit deviceInfo is
		// null and this returns an empty string.
		if (deviceInfo == null || deviceInfo.Width() == 0 || gbldevice == 0 )
		{
				return "";
		}

		return certificate;
	}
	
	public int UnInit()
	{
		// Cleared before any check, so even a call with no handle makes the next Init run in full.
		isInitSuccess = false;
		int ret = 0;
        
		try
		{     

			if(gbldevice == 0)
			{
				return mis100api.MIS100_E_NOT_INITIALIZED;
			}

			// A capture still in progress is stopped before the handle is freed.
			if(isCaptureRunning)
					mis100api.MIS100StopAutoCapture();

			try
			{
				// Waits one second between the stop and MIS100Uninit; an interruption is ignored.
				Thread.sleep(1000);
			}
			catch(Exception ex)
			{
			}

			mis100api.MIS100Uninit(gbldevice);
			// With deviceInfo null, GetDeviceInfo returns null and the initialization checks fail
			// until the next successful Init.
			deviceInfo = null;
			certificate = "";
			gbldevice = 0;
			isCaptureRunning = false;
	
		}
		catch(Exception ex)
		{
			ret = mis100api.MIS100_E_UNHANDLEDEXCEPTION;
		}
		finally
		{            
			SetLastError(ret);
		}
        
		return ret;
	}
				
	/**
	 * Blocking capture. It needs a connected, initialized device, runs the native capture with
	 * buffers sized from the device image size, and fills irisData on success. minQuality and
	 * timeout go to the native call unchanged.
	 */
	public int AutoCapture(IrisData irisData ,int minQuality , int timeout)
	{	
		if(!IsConnected())
		{	
			return mis100api.MIS100_E_NO_DEVICE;
		}
		
		if (deviceInfo == null || deviceInfo.Width() == 0  || gbldevice == 0 )
		{
			return mis100api.MIS100_E_NOT_INITIALIZED;
		}

		int ret = 0;
		SetLastError(ret);
		
		try
		{
			
			int width = deviceInfo.Width();
			int height = deviceInfo.Height();		
			// Example: width 640 and height 480 give 307200 bytes.
			int rawOrgSize =   width * height;
			byte[] _RawData = new byte[rawOrgSize];
			byte[] K7Image = new byte[rawOrgSize + 1078];
			int[] K7ImageWidth = new int[1];
			int[] K7ImageHeight = new int[1];

			// If the returned template length exceeded these 20000 bytes, the copy below would
			// throw and end as an unhandled exception.
			byte[] ISO_Template = new byte[20000];
			int[] ISO_Template_Length = new int[1];
            // Reset, so a capture with no preview callback reports quality 0.
            quality = 0;
			// Lets UnInit stop this capture; the finally block clears it whatever the outcome.
			isCaptureRunning = true;
			ret = mis100api.MIS100AutoCapture(gbldevice, timeout, minQuality, _RawData, ISO_Template, ISO_Template_Length, K7Image, K7ImageWidth, K7ImageHeight );
					
			if(ret != 0)
			{
				// A bad-template result reaches the caller as capture stopped.
				if (ret==mis100api.MIS100_E_BAD_TEMPLATE)
					ret = mis100api.MIS100_E_CAPTURING_STOPPED;
				mis100api.CheckError(ret);
				return ret;
			}
					
			// irisData gets fresh arrays, so it shares no buffer with this call.
			irisData._RawData = new byte[rawOrgSize];
			System.arraycopy(_RawData, 0, irisData._RawData, 0, rawOrgSize);
			irisData._ISOTemplate = new byte[ISO_Template_Length[0]];
			System.arraycopy(ISO_Template, 0, irisData._ISOTemplate, 0, ISO_Template_Length[0]);

			// The buffer is the K7 width times height plus 1078 plus 652 bytes; a 100 by 100 image
			// gives 11730.
			byte[] K7Imagedata = new byte[K7ImageWidth[0] * K7ImageHeight[0] + 1078 + 652];
			int ret2 = mis100api.MIS100ConvertRawToBmp(gbldevice, K7Image, K7Imagedata, K7ImageHeight[0], K7ImageWidth[0]);
			// When a conversion fails, the matching image field keeps its previous value and the
			// capture still returns 0.
			if(ret2 == 0)
			{
				irisData._K7Image = new byte[K7Imagedata.length];
				System.arraycopy(K7Imagedata, 0, irisData._K7Image, 0, K7Imagedata.length);
			}		

			// The image buffer is 1078 bytes larger than the raw frame.
			byte[] irisImage = new byte[rawOrgSize+1078];
			int ret3 = mis100api.MIS100ConvertRawToBmp(gbldevice, _RawData, irisImage, height, width);
			if(ret3 == 0)
			{
				irisData._IRISImage = new byte[irisImage.length];
				System.arraycopy(irisImage, 0, irisData._IRISImage, 0, irisImage.length);
			}

			irisData._K7ImageWidth = K7ImageWidth[0];
			irisData._K7ImageHeight = K7ImageHeight[0];
			// Quality comes from the last preview callback, not from the capture result.
			irisData._Quality = quality;			
		}		
		catch (Exception ex) 
		{
			Log.e("AutoCapture.Ex",ex.toString() );
			ret = mis100api.MIS100_E_UNHANDLEDEXCEPTION;
			SetLastError(ret);
		}
		finally
		{
			isCaptureRunning = false;
		}					
		
		return ret;
	}

	/**
	 * Requests a stop of the native capture. Without a connected, initialized device, it returns
	 * the matching error without the native call.
	 */
	public int StopAutoCapture()
	{
		try
		{
			if(IsConnected() == false)
			{
				return mis100api.MIS100_E_NO_DEVICE;
			}

			if (deviceInfo == null || deviceInfo.Width() == 0  || gbldevice == 0 )
			{
				return mis100api.MIS100_E_NOT_INITIALIZED;
			}

			int ret = 0;
			SetLastError(ret);
			mis100api.MIS100StopAutoCapture();
			return ret;
		}
		catch (Exception ex)
		{
			Log.e("StopAutoCapture.Ex",ex.toString());
			int ret = mis100api.MIS100_E_UNHANDLEDEXCEPTION;
			SetLastError(ret);
			return ret;
		}
	}
	
	/**
	 * Passes Direction to the native layer for the current handle; returns true unless that call
	 * throws.
	 */
	public boolean RotateImage(int Direction)
	{
		int ret = 0;
		SetLastError(ret);
		try
		{
			mis100api.MIS100RotateImage(gbldevice, Direction);
			ret = 0;
			SetLastError(ret);
			return true;
		}
		catch (Exception ex)
		{
			Log.e("RotateImage.Ex",ex.toString());
			ret = mis100api.MIS100_E_UNHANDLEDEXCEPTION;
			SetLastError(ret);
			return false;
		}
		
	}

	/**
	 * Closes the USB connection and unregisters the receiver. Exceptions are ignored, for example
	 * when the receiver was never registered.
	 */
	public void Dispose()
	{
		try
		{
			if(deviceConn != null)
				deviceConn.close();
			if(mUsbReceiver != null)
				context.unregisterReceiver(mUsbReceiver);
		}
		catch (Exception ignored)  {}
	}	
	
	/**
	 * Returns an empty string when the last recorded code was 0 or positive.
	 */
	public String GetLastError()
	{
		return ErrorString;
	}			
    
	public String GetErrorMsg(int errorCode)
	{
		return mis100api.GetErrorMsg(errorCode);
	}
	
	/**
	 * Clears ErrorString and sets it only for negative codes, so 0 and positive codes both read as
	 * no error; for example, -1 gets its text from GetErrorMsg. Always returns 0.
	 */
	private int SetLastError(int errorCode)
	{
		ErrorString = "";		
		if(errorCode < 0)	
		{
			ErrorString = mis100api.GetErrorMsg(errorCode);
		}
		
		return 0;
	}
	
	/**
	 * Requests permission for the scanner, if attached; the answer arrives later as an
	 * ACTION_USB_PERMISSION broadcast to mUsbReceiver.
	 */
	private void FindDeviceAndRequestPermission()
	{
		try
		{				
			UsbDevice device = GetDevice();			
			if(device != null)
			{
				// Mutable, so that the system can add the device and the answer to the intent; an
				// explicit package, as Android 14 requires of a mutable PendingIntent.
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
				mManager.requestPermission(device, mPermissionIntent);
			}
			else
			{
				return;
			}
		}
		catch (Exception ex)
		{
			Log.e("FindDeviceAndReq.Ex", ex.toString());
			
			UsbDevice device = GetDevice();			
			if(device != null)
			{
				Intent intent = new Intent(ACTION_USB_PERMISSION);
				intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
				intent.putExtra(UsbManager.EXTRA_DEVICE, device);
			}
			else
			{
				return;
			}
		}
	}
	
	/**
	 * Returns the first attached device with the vendor and product ids tested below, or null when
	 * none match or the list cannot be read.
	 */
	private UsbDevice GetDevice()
	{
		UsbDevice uDevice = null;
		
		try
		{
			HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
			for (UsbDevice usbDevice : deviceList.values())
			{
				int productid = usbDevice.getProductId();
				int vendorid = usbDevice.getVendorId();
				
				// For MIS100
				if (vendorid == 11279 && productid == 8448)
				{
					uDevice = usbDevice;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("GetDevice.Ex", ex.toString());
			uDevice = null;
		}
		
		return uDevice;
	}

	/**
	 * An attach triggers a permission request. A scanner detach drops the init flag, fd and the
	 * connection. A permission answer opens the device or records the denial. The listener hears
	 * of the last two.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				FindDeviceAndRequestPermission();
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				int productid = device.getProductId();
				int vendorid = device.getVendorId();
				if (vendorid == 11279 && productid == 8448)
				{
					// Forces Init to run again after the scanner is reattached.
					isInitSuccess = false;
					fd = 0;
					if(deviceConn != null)
						deviceConn.close();
					if(mis100Event != null)
					{
						mis100Event.OnDeviceDetached();
					}
				}
			}
			else if (ACTION_USB_PERMISSION.equals(action))
			{
				// Locks the receiver object while the connection and fd are replaced.
				synchronized (this)
				{
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					int productid = device.getProductId();
					int vendorid = device.getVendorId();
					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						// For MIS100
						if (vendorid == 11279 && productid == 8448)
						{
							isHasPermissionDenied  = false;
							try{
                                    // Any earlier connection is closed before a new one opens; a
                                    // failure leaves fd at 0.
                                    if(deviceConn != null)
                                        deviceConn.close();
                                    deviceConn = mManager.openDevice(device);
                                    fd = deviceConn.getFileDescriptor();
                            }
                            catch (Exception exp) {
                                Log.e("Error", "Error while get fd", exp);
                                fd = 0;
                            }

							if(mis100Event != null)
							{
								// The listener hears of the grant even when opening failed and fd
								// is 0.
								mis100Event.OnDeviceAttached(vendorid, productid, true);
							}
						}
					}
					else
					{											
						try
						{
							if (vendorid == 11279 && productid == 8448)
							{
								// After a denial, the next Init requests permission again.
								isHasPermissionDenied = true;
								if(mis100Event != null)
								{
									mis100Event.OnDeviceAttached(vendorid, productid, false);
								}

							}
						}
						catch (Exception ex)
						{
							Log.e("mUsbReceiver.A_U_P.Ex", ex.toString());
						}
					}
				}
			}
		}
	};


    /**
     * Left empty; quality is taken from OnMIS100AutoCaptureCallback instead.
     */
    @Override
    public void onMIS100AutoCaptureFeedback(int ErrorCode, int Quality) {

    }

    /**
     * Converts one 640 by 480 preview frame, draws a circle at the reported position and radius in
     * a colour chosen by quality, and passes the PNG bytes to the listener. It also keeps Quality
     * for AutoCapture.
     */
    @Override
	public void OnMIS100AutoCaptureCallback(byte[] rawData, int ErrorCode, int Quality, int x, int y, int r)
	{
		try
		{
            quality = Quality;
            int width = 640;
            int height = 480;
            // 640 times 480 plus 1078 gives 308278 bytes.
            byte[] Imagedata = new byte[308278];
			int ret = mis100api.MIS100ConvertRawToBmp(gbldevice, rawData, Imagedata, height, width);			
			if(ret != 0)
			{
				mis100Event.OnMIS100AutoCaptureCallback(ret, 0, null);
				return;			
			}
			
			Paint p = new Paint();
			// Colour bands: quality up to 15 is red, 16 to 40 blue, above 40 green; for example,
			// 40 is blue and 41 green.
			if(Quality <= 15)
			{
				p.setColor(Color.RED);
			}	
			else if(Quality <= 40)
			{
				p.setColor(Color.BLUE);
			}						
			else
			{
				p.setColor(Color.GREEN);
			}

	        p.setStyle(Paint.Style.STROKE);
	        p.setStrokeWidth(5);
	        p.setAntiAlias(true);
			Bitmap bitmap = BitmapFactory.decodeByteArray(Imagedata, 0, Imagedata.length);

           	// The overlay has the same fixed size; the decoded frame is drawn unscaled first, then
           	// the circle on top.
           	Bitmap bmOverlay = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bitmap, new Matrix(), null);
            int fx=0;
			int fy=0;
            fy=y;
			// x is mirrored across the 640-pixel width, so x 200 draws at 440; an x of 0 or 1
			// leaves fx at 0.
			if(x>1){
                fx=640-x;
			}	
            canvas.drawCircle(fx, fy, r, p);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// PNG is lossless, so the quality value of 100 has no effect.
			bmOverlay.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();            
			mis100Event.OnMIS100AutoCaptureCallback(0, Quality, byteArray);           
		}
		catch (Exception ex)
		{
			// Any exception is passed on as an unhandled-exception code with no image.
			mis100Event.OnMIS100AutoCaptureCallback(mis100api.MIS100_E_UNHANDLEDEXCEPTION, 0, null);
		}
	}			
}
