/*
 * Holds one preset row as immutable fields set once in the constructor: its list URI and id,
 * container details, author and name, rating, and its place and sort and advance values within a
 * list. getFullUri joins the list URI and id into the preset's own URI. equals compares every
 * field except listUri, and hashCode uses the id alone, which stays consistent because presets
 * that are equal always share an id.
 */
package com.lanvobex.milk.data;

import android.net.Uri;
import android.text.TextUtils;

public class MilkPreset {
        public final long id;
        /**
         * Base URI of the list this preset came from; getFullUri appends the id to it, so it must
         * not be null when that method is called.
         */
        public final Uri listUri;
        public final String uri;
        public final String containerName;
        public final String fragment;
        public final String author;
        public final String name;
        public final int rating;
        public final int containerType;
        public final int npSerial;
        public final int position;
        public final int listSize;
        public final int sort;
        public final int advance;
        
        /**
         * Possible containerType values; each is a separate int, matched by plain equality.
         */
        public static final int PRESET_CONT_TYPE_BUILTIN = 1;
        public static final int PRESET_CONT_TYPE_DIR = 20;
        public static final int PRESET_CONT_TYPE_APK = 10;
        public static final int PRESET_CONT_TYPE_OWN_APK = 8;
        public static final int PRESET_CONT_TYPE_ZIP = 15;  
        public static final int PRESET_CONT_TYPE_COMPILED = 5;  

        public MilkPreset(long id, Uri listUri, String uri, String containerName, int containerType, String fragment, String author, String name, int rating, int npSerial, int position, int listSize, int sort, int advance) {
                super();
                this.id = id;
                this.listUri = listUri;
                this.uri = uri;
                this.containerName = containerName;
                this.containerType = containerType;
                this.fragment = fragment;
                this.author = author;
                this.name = name;
                this.rating = rating;
                this.npSerial = npSerial;
                this.position = position;
                this.listSize = listSize;
                this.sort = sort;
                this.advance = advance;
        }

        public Uri getFullUri() {
                return listUri.buildUpon().appendEncodedPath(Long.toString(id)).build();
        }

        @Override
        public String toString() {
                // Begins with Object's class name and hash text; listUri, listSize and advance are
                // left out of the output.
                return super.toString() + " id=" + id + " uri=" + uri + " containerName=" + containerName + " containerType=" + containerType + " fragment=" + fragment + " author=" + author + " name=" + name + " rating=" + rating + " npSerial=" + npSerial + " pos=" + position + " sort=" + sort; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ 
        }

        @Override
        public boolean equals(Object o) {
                // instanceof is false for null, so a null argument returns false.
                if (o instanceof MilkPreset) {
                        MilkPreset presetObj = (MilkPreset)o;

                        // The int and long fields are compared first so a differing id or position
                        // returns before any string compare; TextUtils.equals counts two null
                        // strings as equal.
                        return presetObj.position == position &&
                                presetObj.id == id &&
                                presetObj.listSize == listSize &&
                                presetObj.npSerial == npSerial &&
                                presetObj.sort == sort &&
                                presetObj.advance == advance &&

                                TextUtils.equals(uri, presetObj.uri) &&
                                presetObj.rating == rating &&
                                presetObj.containerType == containerType &&
                                TextUtils.equals(fragment, presetObj.fragment) &&
                                TextUtils.equals(containerName, presetObj.containerName) &&
                                TextUtils.equals(name, presetObj.name) &&
                                TextUtils.equals(author, presetObj.author);
                }
                return false;
        }

        /**
         * Folds the 64-bit id into 32 bits by XOR of its high and low halves; an id of 5 has a
         * zero high half and hashes to 5.
         */
        @Override
        public int hashCode() {
                // The id alone, so presets that equals() matches hash alike.
                return (int)(id ^ (id >>> 32));
        }


}
