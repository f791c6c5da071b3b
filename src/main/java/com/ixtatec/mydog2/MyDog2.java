/*
 * Launches the pet game by handing a new PetScreen to BaseMidlet.
 */
package com.ixtatec.mydog2;

import unnamed.BaseMidlet;
import unnamed.PetScreen;

/**
 * 可愛的寵物狗 2
 */
public class MyDog2 extends BaseMidlet {
	/** Constructor */
	public MyDog2() {
		// BaseMidlet shows this screen and forwards start, pause and stop calls to it.
		super(new PetScreen());
	}
}
