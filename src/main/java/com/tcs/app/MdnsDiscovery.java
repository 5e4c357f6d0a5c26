/*
 * Finds devices advertising the "_tcs._tcp" service over mDNS and keeps TcsManager's shared device
 * list in step with them. When run as an AsyncTask, doInBackground uses NsdManager on API 24 and
 * later, or a JmDNS client on older systems. Both paths only register listeners and return, so
 * results arrive later through callbacks. Found services become Device objects built from their
 * addresses and TXT attributes, and are either merged into a stored device or appended to the
 * list. A lost service marks a connected device uninitialized or removes it, and every outcome is
 * passed to the optional Callback. NSD resolves run one at a time through the toResolve queue and
 * the resolving flag, and stop tears down whichever client was started and then cancels the task.
 */
package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;
import app.ui.AppSettings;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class MdnsDiscovery extends AsyncTask<String, String, MdnsDiscovery>
{
	/**
	 * Static, so it counts across all instances; it is used only to number the background thread
	 * names.
	 */
	private static int threadCount = 0;
	private ServiceListener jmdnsListener = null;
	private Callback callback = null;
	private NsdManager.DiscoveryListener discoveryListener = null;
	private NsdManager.ResolveListener resolveListener = null;
	private NsdManager nsdManager = null;
	/**
	 * True while an NSD resolveService call is pending; the resolve callbacks clear it and then
	 * call resolveNext to drain toResolve.
	 */
	private boolean resolving = false;
	private final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
	private JmDNS jmdnsClient = null;
	private Context context = null;
	/**
	 * NsdManager reports the type without a domain, while JmDNS expects the ".local." form used by
	 * serviceTypeLocal.
	 */
	private final String serviceType = "_tcs._tcp.";
	private final String serviceTypeLocal = "_tcs._tcp.local.";
	/**
	 * The TXT keys map as follows: "pv" to the firmware version, "v" to the hardware version, "p"
	 * to the device type, "u" to the secret key bytes and "b" to the cipher IV bytes; "w", "ip_e"
	 * and "ip_w" are read only on the NSD path.
	 */
	private final String keyVersion = "v";
	private final String keyProtocolVersion = "pv";
	private final String keyType = "p";
	private final String keyUid = "u";
	private final String keyBus = "b";
	private final String keyWifi = "w";
	private final String keyEthernetIp = "ip_e";
	private final String keyWifiIp = "ip_w";

	public interface Callback
	{
		void onServiceAdded(Device device);
		void onServiceRemoved(Device device);
	}

	public MdnsDiscovery(Context context)
	{
		this.context = context;
		nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	@Override
	protected void onCancelled()
	{
		// Closes only the JmDNS client; NSD discovery is stopped in stop, before that method calls
		// cancel.
		try
		{
			if(jmdnsClient != null)
				jmdnsClient.close();
			jmdnsClient = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void stop()
	{
		try
		{
			if(jmdnsClient != null)
			{
				// Once stop has cleared jmdnsClient, the onCancelled call that cancel(true)
				// triggers finds nothing left to close.
				jmdnsClient.unregisterAllServices();
				jmdnsClient.close();
				jmdnsClient = null;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if(nsdManager != null && discoveryListener != null)
			nsdManager.stopServiceDiscovery(discoveryListener);
		cancel(true);
	}

	private void createJmdnsListener()
	{
		jmdnsListener = new ServiceListener()
		{
			@Override
			public void serviceAdded(ServiceEvent serviceEvent)
			{
				String serviceName = serviceEvent.getName();
				// Added and resolved events take the same path; if the lookup returns null,
				// addService returns without touching the device list.
				ServiceInfo serviceDetails = serviceEvent.getDNS().getServiceInfo(serviceTypeLocal, serviceName);
				addService(serviceName, serviceDetails);
			}
			@Override
			public void serviceRemoved(ServiceEvent serviceEvent)
			{
				ServiceEvent clonedEvent = serviceEvent.clone();
				removeService(clonedEvent.getName(), clonedEvent.getInfo());
			}
			@Override
			public void serviceResolved(ServiceEvent serviceEvent)
			{
				String serviceName = serviceEvent.getName();
				ServiceInfo serviceDetails = serviceEvent.getDNS().getServiceInfo(serviceTypeLocal, serviceName);
				addService(serviceName, serviceDetails);
			}
		};
	}

	private void startNsdDiscovery(Context context)
	{
		resolveListener = new NsdManager.ResolveListener()
		{
			@Override
			public void onResolveFailed(NsdServiceInfo info, int errorCode)
			{
				// The flag must be cleared before resolveNext, or queued services would never
				// start resolving.
				resolving = false;
				Log.e("MDNS", "Resolve failed: " + errorCode);
				resolveNext();
			}

			@Override
			public void onServiceResolved(NsdServiceInfo info)
			{
				resolving = false;
				Log.i("MDNS", "Resolve Succeeded. " + info);

				handleResolved(info);
				resolveNext();
			}
		};
		discoveryListener = new NsdManager.DiscoveryListener()
		{
			@Override
			public void onDiscoveryStarted(String regType)
			{
			}

			@Override
			public void onServiceFound(NsdServiceInfo info)
			{
				// Services of another type are dropped, as are services found before the resolve
				// listener exists.
				if(!info.getServiceType().equals(serviceType) || resolveListener == null)
				{
					return;
				}
				Log.d("MDNS", "Service name: " + info.getServiceName());
				// Only one resolve request may run at a time; the others wait for it
				toResolve.add(info);
				if (!resolving) resolveNext();
			}

			@Override
			public void onServiceLost(NsdServiceInfo info)
			{
				Log.e("MDNS", "service lost: " + info);

				handleServiceLost(info);
			}

			@Override
			public void onDiscoveryStopped(String serviceType)
			{
				Log.i("MDNS", "Discovery stopped: " + serviceType);
				// Clearing both fields makes later stop calls skip stopServiceDiscovery and makes
				// resolveNext poll without resolving.
				nsdManager = null;
				discoveryListener = null;
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode)
			{
				Log.e("MDNS", "Discovery failed: Error code:" + errorCode);
				if((nsdManager == null) || (discoveryListener == null))
					return;
				// Discovery is retried with the same listener for as long as both fields are still
				// set, so each further start failure repeats the attempt.
				if(nsdManager != null)
					nsdManager.discoverServices(MdnsDiscovery.this.serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode)
			{
				Log.e("MDNS", "Discovery failed: Error code:" + errorCode);
				if((nsdManager == null) || (discoveryListener == null))
					return;
				// the failed stop has already unregistered the listener, so it is not stopped again
				discoveryListener = null;
			}
		};
		if(nsdManager != null)
			nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
	}

	private void resolveNext()
	{
		// An empty queue leaves resolving false, so the next onServiceFound starts a resolve at
		// once; when nsdManager is null, the polled entry is dropped.
		NsdServiceInfo next = toResolve.poll();
		if (nsdManager != null && next != null)
		{
			resolving = true;
			nsdManager.resolveService(next, resolveListener);
		}
	}

	/**
	 * Every IPv4 address is stored as TCS_IPv4_ETH and every IPv6 address as TCS_IPv6_ETH, with
	 * the Wi-Fi attachment flag off; the port goes to skipValue.
	 */
	private void addService(String serviceName, ServiceInfo serviceDetails)
	{
		Device device = new Device();
		Log.i("MDNS", "Service add: " + serviceName);
		Log.i("MDNS", "Info: " + serviceDetails);
		if(serviceDetails == null)
			return;
		Inet4Address[] ipv4 = serviceDetails.getInet4Addresses();
		Inet6Address[] ipv6 = serviceDetails.getInet6Addresses();
		device.setName(serviceName);
		device.skipValue(serviceDetails.getPort());
		device.setDirty(true);
		for (int i = 0; i < ipv4.length; i++)
		{
			device.setAddress(ipv4[i].getHostAddress(), Device.IpKind.TCS_IPv4_ETH, false);
		}
		for (int i = 0; i < ipv6.length; i++)
		{
			device.setAddress(ipv6[i].getHostAddress(), Device.IpKind.TCS_IPv6_ETH, false);
		}

		Enumeration<String> names = serviceDetails.getPropertyNames();
		while (names.hasMoreElements())
		{
			String key = names.nextElement();
			String val = serviceDetails.getPropertyString(key);
			// Unknown keys are ignored. For "p", Integer.parseInt throws on non-numeric text, and
			// the byte cast keeps the low 8 bits, so "300" becomes 44.
			if (key.equals(keyProtocolVersion))
			{
				device.setFirmwareVersion(AppSettings.parseVersionBytes(val));
			}
			else if (key.equals(keyVersion))
			{
				device.setHardwareVersion(AppSettings.parseVersionBytes(val));
			}
			else if (key.equals(keyType))
			{
				device.setType((byte)Integer.parseInt(val));
			}
			else if (key.equals(keyUid))
			{
				// Each char is cast to a byte, keeping its low 8 bits: 'A' gives 65 and a char of
				// value 321 also gives 65, so the array length equals the char count.
				int len = val.toCharArray().length;
				byte[] bytes = new byte[len];
				for (int p = 0; p < len; p++)
				{
					bytes[p] = (byte) val.toCharArray()[p];
				}
				device.setSecretKey(bytes);
			}
			else if (key.equals(keyBus))
			{
				int len = val.toCharArray().length;
				byte[] bytes = new byte[len];
				for (int p = 0; p < len; p++)
				{
					bytes[p] = (byte) val.toCharArray()[p];
				}
				device.setCipherIv(bytes);
			}
		}

		device.setInitialized(true);
		// When the list is null the device is reported but not stored. When the list already holds
		// an equal device, the stored one with the same secret key is updated through copyFrom and
		// reported instead, so the callback gets the shared instance. Otherwise the new device is
		// appended.
		if (TcsManager.getDevices() == null || TcsManager.getDevices().contains(device))
		{
			if (TcsManager.getDevices() != null)
			{
				Device d = TcsManager.findDevice(device.secretKey);
				if(d != null)
				{
					d.copyFrom(device);
					device = d;
				}
			}
		}
		else
		{
			TcsManager.getDevices().add(device);
		}

		if (callback != null) callback.onServiceAdded(device);
	}

	private void removeService(String serviceName, ServiceInfo serviceDetails)
	{
		// The device is parsed exactly as in addService, so that its secret key can locate the
		// stored device.
		Device device = new Device();
		Log.i("MDNS", "Service remove: " + serviceName);
		Log.i("MDNS", "Info: " + serviceDetails);
		if(serviceDetails == null)
			return;
		Inet4Address[] ipv4 = serviceDetails.getInet4Addresses();
		Inet6Address[] ipv6 = serviceDetails.getInet6Addresses();
		device.setName(serviceName);
		device.skipValue(serviceDetails.getPort());
		device.setDirty(true);
		for (Inet4Address i : ipv4)
		{
			device.setAddress(i.getHostAddress(), Device.IpKind.TCS_IPv4_ETH, false);
		}
		for (Inet6Address i : ipv6)
		{
			device.setAddress(i.getHostAddress(), Device.IpKind.TCS_IPv6_ETH, false);
		}

		Enumeration<String> names = serviceDetails.getPropertyNames();
		while (names.hasMoreElements())
		{
			String key = names.nextElement();
			String val = serviceDetails.getPropertyString(key);
			if (key.equals(keyProtocolVersion))
			{
				device.setFirmwareVersion(AppSettings.parseVersionBytes(val));
			}
			else if (key.equals(keyVersion))
			{
				device.setHardwareVersion(AppSettings.parseVersionBytes(val));
			}
			else if (key.equals(keyType))
			{
				device.setType((byte)Integer.parseInt(val));
			}
			else if (key.equals(keyUid))
			{
				int len = val.toCharArray().length;
				byte[] bytes = new byte[len];
				for (int p = 0; p < len; p++)
				{
					bytes[p] = (byte) val.toCharArray()[p];
				}
				device.setSecretKey(bytes);
			}
			else if (key.equals(keyBus))
			{
				int len = val.toCharArray().length;
				byte[] bytes = new byte[len];
				for (int p = 0; p < len; p++)
				{
					bytes[p] = (byte) val.toCharArray()[p];
				}
				device.setCipherIv(bytes);
			}
		}

		// copyFrom carries this false flag into the stored device. A connected device stays in the
		// list, while any other device is removed. If no device matches, the callback receives the
		// standalone parsed copy.
		device.setInitialized(false);
		if (TcsManager.getDevices() != null)
		{
			Device d = TcsManager.findDevice(device.secretKey);
			if(d != null)
			{
				d.copyFrom(device);
				device = d;
				if(device.isConnected())
				{
					device.setInitialized(false);
				}
				else
				{
					TcsManager.removeDevice(device.secretKey);
				}
			}
		}

		if (callback != null) callback.onServiceRemoved(device);
	}

	private void handleResolved(NsdServiceInfo info)
	{
		Device device = new Device();
		Log.i("MDNS", "Info: " + info);
		if(info == null)
			return;
		// NSD gives a single host address, and its kind is decided by instanceof; attribute values
		// are raw bytes, decoded with new String using the default charset.
		InetAddress inetAddress = info.getHost();
		final boolean ipv4 = inetAddress instanceof Inet4Address;
		if (ipv4) device.setAddress(inetAddress.getHostAddress(), Device.IpKind.TCS_IPv4_ETH, false);
		final boolean ipv6 = inetAddress instanceof Inet6Address;
		if (ipv6) device.setAddress(inetAddress.getHostAddress(), Device.IpKind.TCS_IPv6_ETH, false);
		device.setName(info.getServiceName());
		device.skipValue(info.getPort());
		device.setDirty(true);

		Map<String, byte[]> attributes = info.getAttributes();
		if (attributes.containsKey(keyProtocolVersion))
		{
			String val = new String(attributes.get(keyProtocolVersion));
			device.setFirmwareVersion(AppSettings.parseVersionBytes(val));
		}
		if (attributes.containsKey(keyVersion))
		{
			String val = new String(attributes.get(keyVersion));
			device.setHardwareVersion(AppSettings.parseVersionBytes(val));
		}
		if (attributes.containsKey(keyType))
		{
			device.setType((byte)Integer.parseInt(new String(attributes.get(keyType))));
		}
		if (attributes.containsKey(keyUid))
		{
			String val = new String(attributes.get(keyUid));
			int len = val.toCharArray().length;
			byte[] bytes = new byte[len];
			for (int p = 0; p < len; p++)
			{
				bytes[p] = (byte) val.toCharArray()[p];
			}
			device.setSecretKey(bytes);
		}
		if (attributes.containsKey(keyBus))
		{
			String val = new String(attributes.get(keyBus));
			int len = val.toCharArray().length;
			byte[] bytes = new byte[len];
			for (int p = 0; p < len; p++)
			{
				bytes[p] = (byte) val.toCharArray()[p];
			}
			device.setCipherIv(bytes);
		}
		if (attributes.containsKey(keyWifi))
		{
			// Example for an IPv4 host: mode 1 gives TCS_IPv4_WIFI, attached and secure; mode 2
			// gives TCS_IPv4_WIFI, attached but not secure; mode 10 gives TCS_IPv4_WIFI, neither.
			// Any other mode keeps TCS_IPv4_ETH. An IPv6 host follows the same rules with the IPv6
			// kinds, and the host address is then added again under the chosen kind.
			Device.IpKind ipKind = Device.IpKind.TCS_IPv4_ETH;
			int val = Integer.parseInt(new String(attributes.get(keyWifi)));
			byte wifiMode = (byte)val;
			final boolean isWifi = wifiMode == 1;
			boolean isAttachedToWifi = false;
			if(ipv4)
			{
				if(wifiMode == 1 || wifiMode == 2)
				{
					ipKind = Device.IpKind.TCS_IPv4_WIFI;
					isAttachedToWifi = true;
				}
				else if(wifiMode == 10)
				{
					ipKind = Device.IpKind.TCS_IPv4_WIFI;
				}
			}
			if(ipv6)
			{
				ipKind = Device.IpKind.TCS_IPv6_ETH;
				if(wifiMode == 1 || wifiMode == 2)
				{
					ipKind = Device.IpKind.TCS_IPv6_WIFI;
					isAttachedToWifi = true;
				}
				else if(wifiMode == 10)
				{
					ipKind = Device.IpKind.TCS_IPv6_WIFI;
				}
			}
			device.setAddress(inetAddress.getHostAddress(), ipKind, isAttachedToWifi);
			device.setSecure(isWifi);
		}
		if (attributes.containsKey(keyEthernetIp))
		{
			// These attributes carry address text, and it is always stored under the IPv4 kinds,
			// whatever the host address family.
			String val = new String(attributes.get(keyEthernetIp));
			device.setAddress(val, Device.IpKind.TCS_IPv4_ETH, false);
		}
		if (attributes.containsKey(keyWifiIp))
		{
			String val = new String(attributes.get(keyWifiIp));
			// The attachment flag is whatever device.isWifi() reports once the addresses above
			// have been set.
			device.setAddress(val, Device.IpKind.TCS_IPv4_WIFI, device.isWifi());
		}

		device.setInitialized(true);
		if (TcsManager.getDevices() == null || TcsManager.getDevices().contains(device))
		{
			if (TcsManager.getDevices() != null)
			{
				Device d = TcsManager.findDevice(device.secretKey);
				if(d != null)
				{
					d.copyFrom(device);
					device = d;
				}
			}
		}
		else
		{
			TcsManager.getDevices().add(device);
		}

		if (callback != null) callback.onServiceAdded(device);
	}

	/**
	 * The NSD loss event has no TXT data, so stored devices are matched by service name instead of
	 * secret key, and each match is reported.
	 */
	private void handleServiceLost(NsdServiceInfo info)
	{
		Log.i("MDNS", "Info: " + info);
		if(info == null)
			return;
		if(TcsManager.getDevices() != null)
		{
			for(int i = 0; i < TcsManager.getDevices().size(); i++)
			{
				Device d = TcsManager.getDevices().get(i);
				if(d.getName().equals(info.getServiceName()))
				{
					if(d.isConnected())
					{
						d.setInitialized(false);
					}
					else
					{
						TcsManager.removeDevice(d.secretKey);
					}
					if (callback != null) callback.onServiceRemoved(d);
				}
			}
		}
	}

	public void onResume()
	{
	}

	@Override
	protected MdnsDiscovery doInBackground(String... params)
	{
		// The counter is post-incremented, so the first task is named "MDNS Discovery (0)".
		Thread.currentThread().setName("MDNS Discovery (" + threadCount++ + ")");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // Use NSD
		{
			startNsdDiscovery(context);
		}
		else // Use the bundled mDNS client
		{
			createJmdnsListener();
			try
			{
				jmdnsClient = JmDNS.create();
				jmdnsClient.addServiceListener(serviceTypeLocal, jmdnsListener);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// The return value is null; discovery keeps going through the registered listeners after
		// this method returns.
		return null;
	}

	public void setCallback(Callback callback)
	{
		// Events that arrive before a callback is set still update TcsManager's list but are not
		// reported.
		this.callback = callback;
	}
}
