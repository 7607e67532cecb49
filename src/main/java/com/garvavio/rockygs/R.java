package com.garvavio.rockygs;

/**
 * Wrapper class for accessing application resources.
 */
public final class R
{
    private R()
    {
    }

    public static final class color
    {
        private color()
        {
        }

        /**
         * Resource identifier {@value}.
         */
        public static final int accent_material_light = 0x7f060019;
    }

    public static final class drawable
    {
        private drawable()
        {
        }

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_worldtopobathy2004053 = 0x7f080174;
    }

    public static final class raw
    {
        private raw()
        {
        }

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_basicprogram_frag = 0x7f10000a;

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_basicprogram_vert = 0x7f10000b;

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_sightlineprogram_frag = 0x7f10000c;

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_sightlineprogram_vert = 0x7f10000d;

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_surfacetextureprogram_frag = 0x7f10000e;

        /**
         * Resource identifier {@value}.
         */
        public static final int gov_nasa_worldwind_surfacetextureprogram_vert = 0x7f10000f;
    }

    public static final class string
    {
        private string()
        {
        }

        /**
         * Resource identifier {@value}.
         */
        public static final int app_name = 0x7f110045;
    }
}
