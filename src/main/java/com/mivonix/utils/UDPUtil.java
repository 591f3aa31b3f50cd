/*
 * Sends one UDP datagram on a newly started thread. send returns before the packet goes out, and
 * any failure is caught on that thread instead of reaching the caller.
 */
package com.mivonix.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPUtil {

	/**
	 * UDP發送（在新線程中執行）
	 */
	public static void send(final byte[] data, final String host, final int post, final int timeOut) {
		final String server = host + ":" + post;
		final LogEx log = new LogEx();
		log.m("sendUDP", server);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				log.d("【发送UDP数据】");
				DatagramSocket ds = null;
				try {
					InetAddress serverAddress = InetAddress.getByName(host);
					ds = new DatagramSocket();
					DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress, post);
					if(timeOut > 0)ds.setSoTimeout(timeOut);
					ds.send(dp);
					log.d("【发送UDP数据 成功】" + server);
				} catch (Exception e) {
					log.e(server, e);
				} finally {
					// The socket is closed whether sending succeeded or failed.
					if (ds != null && !ds.isClosed()) {
						ds.close();
					}
				}
			}
		});
		t.start();

	}

}
