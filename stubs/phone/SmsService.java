package phone;

import android.os.Binder;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's SMS service (ISms), which Robolectric lacks: SmsManager asks it for
 * the preferred subscription before it divides a message. The sends themselves are recorded by
 * Robolectric's ShadowSmsManager.
 */
public class SmsService implements InvocationHandler {
	private final Binder binder = new Binder();

	/** Registers the service under the name SmsManager looks up, "isms". */
	public static void install() {
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, new SmsService());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch(method.getName()) {
			case "asBinder":
				return binder;
			case "getPreferredSmsSubscription":
				// The phone's one SIM.
				return SubscriptionManager.getDefaultSubscriptionId();
			case "isImsSmsSupportedForSubscriber":
				// A GSM phone without IMS: messages are divided in the GSM format.
				return false;
			default:
				throw new UnsupportedOperationException("ISms." + method.getName());
		}
	}
}
