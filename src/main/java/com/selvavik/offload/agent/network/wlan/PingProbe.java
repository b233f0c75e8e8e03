/*
 * Runs the system ping binary against one host and parses each reply's time into a list of RTTs.
 * From these it derives packet loss, mean RTT and a score through MosCalculator. Whether ping
 * works is checked once per process by pinging the local host once, and the answer is kept in
 * static flags shared by every instance. A wifi lock is held during each run, and cancel can kill
 * the running process.
 */
package com.selvavik.offload.agent.network.wlan;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PingProbe {
	/**
	 * Static, so only the first PingProbe created runs the availability check, and later instances
	 * reuse its answer, even a false one.
	 */
	private static boolean initialized = false;
	private static boolean available = false;

	private long packetsLost;
	/**
	 * Packets requested by the current command: 1 for the availability check and 100 after
	 * runLongPing. It is the divisor in getPacketLoss.
	 */
	private long packetCount = 1;
	private double averageTime;
	private List<Double> rtts;

	private boolean pingSucceeded;
	private InetAddress host;
	
	// Cancel flag
	private boolean cancelled = false;
	// The ping process
	private Process pingProcess;

	
	public PingProbe(InetAddress host) {
		super();
		rtts = new ArrayList<Double>();
		// rtts must exist before this call, because the check goes through runPing, which clears
		// it. host is assigned afterwards, replacing the local host that the check pinged.
		checkPingAvailability();
		this.host = host;
	}
	public boolean isPingAvailable() {
		return available;
	}
	
	public void runLongPing(){
		if(available){
			packetCount = 100;
			// Sends 100 packets at 0.2 s intervals with 152-byte payloads, and -n keeps the output
			// numeric. The trailing space lets runPing append the address.
			runPing("/system/bin/ping -n -c 100 -i 0.2 -s 152 ");	
		}else{
			Log.w("Ping", "Ping command not available");
		}
	}
	
	
	public synchronized boolean isCancelled() {
	    return cancelled;
	}
	
	/**
	 * Sets the flag under the instance lock, kills any running ping process, releases the wifi
	 * lock and clears pingProcess.
	 */
	public synchronized void cancel() {

	    // Set cancel flag
	    cancelled = true;

	    // If process available stop it
	    if (null != pingProcess) {

	    	try {
				pingProcess.destroy();
			} catch (Throwable e) {
				// The process may already have finished
				Log.w("Ping", "Encountered a problem while trying to destroy the Ping command. The process may have already finished so continue as normal.");
			} finally {

				// Release the wifi wake lock here, because we are cancelling the ping process
				WifiConnector wifiConnector = WifiConnector.getInstance();
				if (wifiConnector != null) {
					Log.d("Ping", "Releasing the wifi wake lock on the cancel of ping process.");
					wifiConnector.releaseWifiLock();
				} else {
					Log.d("Ping", "WifiConnector.getInstance() returned null. We cannot release the wifi wake lock.");
				}
			}
	    	pingProcess = null;
	    }
	}
	
	public double getAverageTime() {
		return averageTime;
	}
	public double getPacketLoss() {
		// Loss ratio between 0 and 1: 3 lost of 100 gives 0.03. A failed run counts every packet
		// as lost and gives 1.
		return ((double)packetsLost)/packetCount;
	}
	public List<Double> getRtts() {
		return rtts;
	}
	
	public double calculateQoe(){
		MosCalculator calculator = new MosCalculator();
		// A loss of 1 makes MosCalculator return 0 whatever the RTTs are.
		double qoeValue = calculator.calculateMos(getRtts().toArray(new Double[rtts.size()]), getPacketLoss());
		Log.d("Ping", "qoeValue="+qoeValue);
		return qoeValue;

	}
	
	private boolean checkPingAvailability(){
		
		try {
			// The static flags are set from this instance's run. An unknown local host leaves
			// initialized false, so the next instance tries again.
			if (!initialized){
				host = InetAddress.getLocalHost();
		    	    runPing( "/system/bin/ping -c 1 ");
					available = pingSucceeded;
					if (!available){
							Log.w("Ping", "Ping is not available");
					}
				initialized = true;
			}
		} catch (UnknownHostException e) {
			Log.e("Ping", "Ping is not available", e);
			available = false;
		}
		
		return available;
	}
	
	/**
	 * rtts and averageTime start from zero on each run.
	 */
	private void runPing(String pingCommand){
		rtts.clear();
		averageTime = 0;

		// Hold the wifi wake lock while the ping runs
		WifiConnector wifiConnector = WifiConnector.getInstance();
		if (wifiConnector != null) {
			wifiConnector.acquireWifiLock();
		} else {
			Log.d("Ping", "WifiConnector.getInstance() returned null. We cannot acquire the wifi wake lock.");
		}
		
		String command = pingCommand + host.getHostAddress();
		// The command is split on single spaces, so no argument may contain a space. The host
		// address is the last argument.
		ProcessBuilder pb = new ProcessBuilder(command.split(" "));
		pb.redirectErrorStream(true);
		
		try {
			pingProcess = pb.start();
                        BufferedReader br = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
			parsePingOutput(br);
			pingSucceeded = pingProcess.waitFor() == 0;
			// Parsed replies count as received: 100 sent with 97 parsed times leaves 3 lost.
			packetsLost = packetCount - rtts.size();
			if (rtts.size() > 0){
				averageTime = averageTime / rtts.size();
			}
		} catch (Exception e) {
			// Any failure, including one starting the process, counts the whole run as lost.
			packetsLost = packetCount;
			averageTime = 0;
			pingSucceeded = false;
			Log.w("Ping","Failed to ping host: "+host.getHostAddress(), e);
		} finally {
			// Closes the process's pipes.
			Process process = pingProcess;
			if (process != null) {
				process.destroy();
			}

			// Release the wifi wake lock here, because we are done for the ping process
			if (wifiConnector != null) {
				wifiConnector.releaseWifiLock();
			} else {
				Log.d("Ping", "WifiConnector.getInstance() returned null. We cannot release the wifi wake lock.");
			}
		}
		Log.d("Ping", "packetsLost="+packetsLost+", averageTime="+averageTime);

	}

	private void parsePingOutput(BufferedReader input) throws IOException {
		String outputLine = input.readLine();
		if (outputLine != null) {
                    Log.d("Ping", outputLine);
                    // Only output that begins with the ping banner is parsed; anything else yields
                    // no RTTs.
                    if (outputLine.startsWith("PING ")) {
                        while ((outputLine = input.readLine()) != null) {
                            Log.d("Ping", outputLine);
                            String[] fields = outputLine.split(" ");
                            double rtt;
                            if (fields.length > 7) {
                                String time = fields[fields.length - 2];
                                if (time.startsWith("time=")) {
                                    String rtString = time.substring(("time=").length());
                                    try {
                                        rtt = Double.parseDouble(rtString);
                                        rtts.add(rtt);
                                        averageTime += rtt;
                                    } catch (NumberFormatException e) {
                                        Log.w("Ping", "Failed to parse rtt from ["+rtString+"],  time=["+time+"] line=["+outputLine+"]");
                                    }
                                } else {
                                    Log.v("Ping", "Failed to parse rtt from ["+time+"], line=["+outputLine+"]");
                                }
                            } else {
                                break; // No more reply lines; the rest is only logged
                            }
                        }
                        while ((outputLine = input.readLine()) != null) {
                            Log.v("Ping", outputLine);
                        }
		}
        } else {
            Log.d("Ping", "Null output from ping command");
        }
    }
}
