/*
 * Holds table names and table-qualified column names for presets and their containers. The
 * qualification keeps joins of the two tables unambiguous, since both tables have _id and name
 * columns.
 */
package com.lanvobex.milk.data;

/** Fully qualified table and column names. */
public interface MilkTableDefs {

	public interface MilkPresets {
		public static final  String TABLE = "milk_presets";
		
		String _ID = "milk_presets._id";

		String PARENT_ID = "milk_presets.parent_id";

		String AUTHOR = "milk_presets.author";
		String NAME = "milk_presets.name";
		String RATING = "milk_presets.rating";

		String FRAGMENT = "milk_presets.fragment";
	}

	public interface MilkPresetContainers {
		public static final  String TABLE = "milk_preset_containers";

		String _ID = "milk_preset_containers._id";

		String TYPE = "milk_preset_containers.type";

		String URI = "milk_preset_containers.uri";
		String URI_EXTRA = "milk_preset_containers.uri_extra";
		String NAME = "milk_preset_containers.name";
	}
}
