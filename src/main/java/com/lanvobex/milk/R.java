package com.lanvobex.milk;

public final class R {
	private R() {}
	public static final class attr {
		private attr() {}
		public static final int aaBgColor = 0x7f030000;
		public static final int aaBlurIntensity = 0x7f030001;
		public static final int aaBlurLevel = 0x7f030002;
		public static final int aaBlurSaturation = 0x7f030003;
		public static final int aaBlurScaleSize = 0x7f030004;
		public static final int bgColor = 0x7f030066;
		public static final int clipRadius = 0x7f0300af;
		public static final int delayedInit = 0x7f030114;
	}
	public static final class string {
		private string() {}
		public static final int all_milk_presets = 0x7f10001d;
		public static final int app_name = 0x7f10001e;
		public static final int unknown = 0x7f1000bd;
	}
	public static final class styleable {
		private styleable() {}
		public static final int[] MilkView = {
			0x7f030000, 0x7f030001, 0x7f030002, 0x7f030003,
			0x7f030004, 0x7f030066, 0x7f0300af, 0x7f030114
		};
		public static final int MilkView_aaBgColor = 0;
		public static final int MilkView_aaBlurIntensity = 1;
		public static final int MilkView_aaBlurLevel = 2;
		public static final int MilkView_aaBlurSaturation = 3;
		public static final int MilkView_aaBlurScaleSize = 4;
		public static final int MilkView_bgColor = 5;
		public static final int MilkView_clipRadius = 6;
		public static final int MilkView_delayedInit = 7;
	}
}
