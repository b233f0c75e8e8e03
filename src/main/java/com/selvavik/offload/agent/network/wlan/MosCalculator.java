/*
 * Turns ping round-trip times and a loss ratio into a quality score clamped to 0..100. The RTTs
 * are reduced to a smoothed jitter and a halved mean, which are then combined with loss in a
 * delay-and-loss impairment formula.
 */
package com.selvavik.offload.agent.network.wlan;

import android.util.Log;

public class MosCalculator {
	private double calculateJitter(Double[] rtts){
		double jitterVal = 0;
		double lastJitter = 0;
		
		if (rtts.length >= 2){
			for (int i = 1 ; i < rtts.length; i++){
				double Dij = Math.abs(rtts[i] - rtts[i-1]);	
				// Each step moves the estimate 1/16 of the way toward the latest RTT difference,
				// and fewer than two RTTs give 0. For example, RTTs 10 and 26 differ by 16, giving
				// a jitter of 1.
				lastJitter += (Dij - lastJitter) * (1 / 16d);
				jitterVal = lastJitter;
				
			}
		}
		
		return jitterVal;
	}
	
	private double calculateAverageRtt(Double[] rtts){
		double result = 0;
		if (rtts.length!=0){
			double drtcp = 0;
			for (int i=0; i < rtts.length; i++){
				drtcp = drtcp + rtts[i];
			}
			// Sum divided by twice the count, which is half the mean: RTTs 10 and 30 give 10.
			// Empty input gives 0.
			result = drtcp / (rtts.length * 2);
		}
		return result;
	}
	private double computeMos(double loss, double jitter, double AverageRTT){

		double R = 0;
		//Calculate Impairment	
		double Ief = 0;
		double BPL = 1;

		// A loss ratio of exactly 1 skips the formula and scores 0.
		if (loss == 1){
			R = 0;
		}else{
			Ief += 95 - 0; //Ie + Ieeff
			// Loss impairment rises from 0 toward 95 with the ratio: a loss of 0.1 gives 95·10/20
			// = 47.5.
			Ief *= 100d * loss / (100 * loss / BPL + 10);
			double delay = jitter * 0.9d + 20;
			if (delay > 300){
				delay = 300;
			}
			double delayTotal = delay + AverageRTT + 25d/1000;		
			
			//Id
			double Id = 0;
			double kappa = 65 + 6 * Math.exp(-0.3d * delayTotal * delayTotal) - 40d * Math.log10((1d + delayTotal / 10d) / (1d + delayTotal / 150d)) - 14d;
			Id += (94.77 - (kappa * 2.5d + 80)) / 2;
			Id += Math.sqrt(Id * Id + 100) - 1d;
			Id *= (1 - Math.exp(-delayTotal));
			//Idd
			double Idd = 0;

			double alpha = 94.77 - 1228.5d * Math.pow((2 * AverageRTT + delay + 25d/1000 + 1),-0.25);
			Idd += alpha / 2;
			Idd += Math.sqrt(Idd * Idd + 169);
			//Is
			double Is = 0;

			double A = 100;
			if (delayTotal > A){
				double X = Math.log(delayTotal / A) / Math.log(2);
				Is = 25 * (Math.pow((1 + Math.pow(X, 6)), 1d / 6d) - Math.pow((1 + Math.pow((X / 3d), 6)), 1d / 6d) * 3 + 2);
			}
			double totalDelayImpairment = Id + Idd + Is;
			R = 93.34 - Ief - totalDelayImpairment;
			Log.d("QOE", "calculateMos loss: " + loss + "  jitter: " + jitter+ " Drtcp: " + AverageRTT + "  R: " + R + " result: " + Math.max(0, Math.min(100, R)));
		}
		return Math.max(0, Math.min(100, R));
	}
	
	public double calculateMos(Double[] RTTs, double packetLossRatio) {
		return computeMos(packetLossRatio, calculateJitter(RTTs), calculateAverageRtt(RTTs));
	}
}
