/*
 * Drives a QPOS card reader over either Bluetooth or USB, chosen once by the constructor flag. In
 * Bluetooth mode, connect, disconnect and isConnected defer to the parent handler. In USB mode
 * they go through the inner USBClass, which asks for USB permission on a background thread, opens
 * the first matching device through the QPOSService and watches for that device being unplugged. A
 * detach broadcast for the opened device calls back into this handler's disconnect, which closes
 * the USB link and drops the detach receiver. A USB connection counts as up only when both the
 * parent and the system's attached-device list agree.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dspread.xpos.QPOSService;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.util.HashMap;

public class QPOSMiniHandler extends QPOSHandler
{

    private final USBClass usbClass;
    /**
     * Fixed at construction; it selects the communication mode in getService and the branch taken
     * by connect, disconnect and isConnected.
     */
    private final boolean usbMode;

    public QPOSMiniHandler(Context context, String address, ReaderListener listener, boolean usbMode)
    {
        // usbMode is assigned first because getService, called on the next lines, reads it;
        // assigned later, the field would still hold its default false and the service would be
        // obtained in Bluetooth mode.
        this.usbMode = usbMode;
        this.usbClass = new USBClass(getService());
        this.pos = getService();
        this.pos.setContext(context);
        this.btAddress = address;
        this.mContext = context;

        // Work posted to the inherited handler runs on this new thread's looper rather than on the
        // caller's thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();

        this.handler = new Handler(thread.getLooper());

        setListener(listener);
    }


    @Override
    protected QPOSService getService()
    {
        return QPOSService.getInstance(usbMode ? QPOSService.CommunicationMode.USB_OTG_CDC_ACM :
                QPOSService.CommunicationMode.BLUETOOTH);
    }

    @Override
    public boolean isNFCSupported()
    {
        return true;
    }

    @Override
    public boolean requestSignForEMV()
    {
        return true;
    }

    @Override
    public boolean isPinInputSupported()
    {
        return true;
    }

    @Override
    public boolean isMultiInputSupported()
    {
        return true;
    }

    @Override
    public boolean isUSBSupported()
    {
        return true;
    }

    @Override
    public boolean isConnected()
    {
        // In USB mode both conditions must hold, so a reader the system still lists is reported as
        // disconnected if the parent does not consider it connected.
        return usbMode ? (usbClass.isConnected() && super.isConnected()) : super.isConnected();
    }

    @Override
    protected void connect()
    {
        if (usbMode)
        {
            // Returns at once; permission and opening happen on the background thread started by
            // USBClass.connect.
            usbClass.connect(getContext());
        } else
        {
            super.connect();
        }
    }

    @Override
    protected void disconnect()
    {
        if (usbMode)
        {
            // The QPOS USB link is closed before the detach receiver is dropped and lastDevice is
            // cleared.
            this.pos.closeUsb();
            usbClass.disconnect();
        } else
        {
            super.disconnect();
        }
    }

    /**
     * Shared by the permission PendingIntent and the receiver filter so that the system's
     * permission answer reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.devreactor.ibox.pro.USB_PERMISSION";

    /**
     * Owns the USB side: the permission request, opening the device, the detach watch and the
     * device lookup used by isConnected. connect and disconnect are synchronized on this object,
     * and permissionMonitor links the broadcast thread to the waiting connect thread.
     */
    private class USBClass
    {
        private final QPOSService service;
        /**
         * The connect thread waits on this for up to 30 seconds; both permission callbacks notify
         * it, so a grant or a denial ends the wait early.
         */
        private final Object permissionMonitor = new Object();
        /**
         * Set while a connect is running so that repeated connect calls are ignored; it is cleared
         * in the worker's finally block, on the worker thread, hence volatile.
         */
        private volatile boolean connectionInProgress;
        /**
         * The device opened by the last successful connect; it is null before that and after
         * disconnect, and non-null only while the detach receiver is registered.
         */
        private UsbDevice lastDevice;


        public USBClass(QPOSService service)
        {
            this.service = service;
        }


        /**
         * Registered only for the duration of a connect; the worker re-checks hasPermission after
         * waking, so this receiver only has to wake it.
         */
        private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action))
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        onGranted(device);
                    } else
                    {
                        onDenied(device);
                    }
                }
            }
        };

        private void onGranted(UsbDevice device)
        {
            // A grant that arrives without a device extra wakes no one, so the waiter sleeps until
            // its 30 second timeout.
            if (device != null)
            {
                Log.i("QPOS", "usbpermission granted for device " + device);
                synchronized (permissionMonitor)
                {
                    permissionMonitor.notifyAll();
                }
            }
        }

        private void onDenied(UsbDevice device)
        {
            Log.i("QPOS", "usbpermission denied for device " + device);
            synchronized (permissionMonitor)
            {
                permissionMonitor.notifyAll();
            }
        }

        private final BroadcastReceiver mDisconnectedReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // Ignores detach events while nothing is open, then matches by device name so that
                // unplugging some other USB device leaves the reader connected.
                if (lastDevice == null)
                {
                    return;
                }

                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && device.getDeviceName().equals(lastDevice.getDeviceName()))
                    {
                        Log.i("QPOS", "usb unplugged " + intent);
                        QPOSMiniHandler.this.disconnect();
                    }
                }
            }
        };

        public boolean isConnected()
        {
            // Prefers the service's current device and falls back to lastDevice; either way it
            // counts as connected only while the system still lists a device with the same name.
            UsbDevice device = service.getUsbDevice();
            if (device == null)
            {
                device = lastDevice;
            }

            if (device != null)
            {
                UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> connectedList = manager.getDeviceList();
                return connectedList != null && connectedList.containsKey(device.getDeviceName());
            }
            return false;
        }

        @SuppressLint("NewApi")
        public synchronized void connect(Context context)
        {
            // A second call while one is running returns without starting another thread.
            if (connectionInProgress)
            {
                return;
            }
            connectionInProgress = true;

            final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // The USB service fills in the device and the answer, so from Android 12 on the intent
            // must be mutable, and from Android 14 on a mutable one must name its package.
            final PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered before the worker starts so the permission answer can't arrive unheard;
            // the worker unregisters it in its finally block.
            context.registerReceiver(mUsbReceiver, filter);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Takes the first attached device with one of the two accepted vendor IDs
                        // and skips all other devices.
                        for (UsbDevice device : usbManager.getDeviceList().values())
                        {
                            if (device.getVendorId() == 2965 || device.getVendorId() == 0x03eb)
                            {
                                if (!usbManager.hasPermission(device))
                                {
                                    // requestPermission returns at once; the answer comes as the
                                    // ACTION_USB_PERMISSION broadcast, which ends the wait below.
                                    usbManager.requestPermission(device, permissionIntent);
                                    synchronized (permissionMonitor)
                                    {
                                        try
                                        {
                                            permissionMonitor.wait(30 * 1000);
                                        } catch (InterruptedException e)
                                        {
                                            if (PaymentController.DEBUG)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Still without permission after the wait, whether denied or
                                    // timed out: scanning stops and the code falls through to the
                                    // no-reader report.
                                    if (!usbManager.hasPermission(device))
                                    {
                                        break;
                                    }
                                }

                                // The driver is set before openUsb; lastDevice is recorded and the
                                // detach receiver registered only after the device is opened.
                                service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM);
                                service.openUsb(device);
                                lastDevice = device;

                                IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                                context.registerReceiver(mDisconnectedReceiver, filter);
                                // Skips the no-reader report, but the finally block still
                                // unregisters the permission receiver and clears the in-progress
                                // flag.
                                return;
                            }
                        }

                        // Reached when no device matched or when permission was not obtained.
                        onRequestNoQposDetected();
                    } finally
                    {
                        context.unregisterReceiver(mUsbReceiver);

                        connectionInProgress = false;
                    }
                }
            }, "QposUsbConnectThread").start();
        }

        public synchronized void disconnect()
        {
            // The detach receiver is registered only together with a non-null lastDevice, so this
            // guard avoids unregistering a receiver that was never registered or was already
            // removed.
            if (lastDevice != null)
            {
                getContext().unregisterReceiver(mDisconnectedReceiver);

                lastDevice = null;
            }
        }
    }

}
