/*
 * Holds a car index and its upgrade levels as Points, x the slot and y the level, and saves them
 * as bytes: index, pair count, then x and y of each pair; read replaces the pairs in that order.
 */
package com.telrilin.engine;

import android.graphics.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CarSetting{
	int idx;
	ArrayList<Point> upgrades = new ArrayList<Point>();
	
	public CarSetting() {
	}

	public CarSetting(int idx, int upgrade_lvl){
		this.idx = idx;
		for (int i = 0; i< 6; i++) {
			upgrades.add(new Point(i,upgrade_lvl));
		}
	}
	
	public CarSetting(int idx, ArrayList<Point> upgrade_lvls){
		this.idx = idx;
		this.upgrades = upgrade_lvls;
	}

	public CarSetting(int idx, int[] upgrade_lvls){
		this.idx = idx;
		for (int i = 0; i< upgrade_lvls.length; i++) {
			upgrades.add(new Point(i,upgrade_lvls[i]));
		}
	}
	
	public int[] getUpgradeLevels(){
		int[] result = new int[6];

		for (Point p: upgrades){
			// Slots must be 0..5, since the array has six entries; slots with no pair stay 0.
			result[p.x] = p.y;
		}
		
		return result;
	}
	
	public void upgrade(int upg_idx){
		for (Point p: upgrades){
			if (p.x == upg_idx){
				p.y++;
				break;
			}
		}
	}
	
	public void save(DataOutputStream daos) throws IOException{
		// Each value is written as its low 8 bits and read back as a signed byte, so only
		// -128..127 comes back unchanged.
		daos.write((byte)idx);
		daos.write((byte)upgrades.size());
		for (Point p: upgrades){
			daos.write((byte)p.x);
			daos.write((byte)p.y);
		}
	}
	
	public void read(DataInputStream dais) throws IOException{
		idx = dais.readByte();
		int up_size = dais.readByte();
		upgrades.clear();
		for (int i=0; i<up_size; i++){
			upgrades.add(new Point(dais.readByte(),dais.readByte()));
		}
	}
}
