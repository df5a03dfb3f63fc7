package com.gv.lqzg;

import com.dalvolin.gamemaster.GameMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * The start: does the hosts' part for MainActivity. Android (Robolectric) creates, starts and
 * resumes it with the stand-in servers behind the proxy setting; then, as Unity's scripts would,
 * it runs each call of -Dcalls on the main thread and prints what ClientMain receives.
 *
 * mvn -q test -Dtest=UnityHostExample -Dcalls="GetNumCores;SetLanguage|3;onEventValue|win|k1,v1"
 *
 * Calls are separated by ';', a call's arguments by '|'; each argument is converted to the type of
 * MainActivity's public method of that name and number of parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		MainActivity activity = Hosts.startMainActivity().get();
		System.out.println("MainActivity started, GameMaster engine running: " + GameMaster.isEngineRunning());
		String calls = System.getProperty("calls", "");
		for (String call : calls.split(";")) {
			if (call.trim().isEmpty())
				continue;
			String[] parts = call.trim().split("\\|", -1);
			Method method = find(parts[0], parts.length - 1);
			Object[] args = new Object[parts.length - 1];
			for (int i = 0; i < args.length; i++)
				args[i] = convert(parts[i + 1], method.getParameterTypes()[i]);
			System.out.println("> " + call.trim());
			Object result = method.invoke(activity, args);
			if (method.getReturnType() != void.class)
				System.out.println("  returns " + result);
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				Hosts.idle();
				Thread.sleep(20);
			}
		}
	}

	private static Method find(String name, int parameters) {
		for (Method method : MainActivity.class.getMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == parameters)
				return method;
		throw new IllegalArgumentException("MainActivity has no public method " + name + " with " + parameters + " parameters");
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		if (type == float.class || type == Float.class)
			return Float.valueOf(value);
		if (type == double.class || type == Double.class)
			return Double.valueOf(value);
		return value;
	}
}
