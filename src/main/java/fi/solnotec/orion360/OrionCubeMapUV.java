/*
 * Holds seven fixed tables of cubemap texture coordinates and hands a copy of one to the native
 * renderer. Each table is 48 floats, read as six faces of four (u, v) corners on a three-by-two
 * grid of the texture. setupUVs picks a table by index through getUVs and sends it on. For hand
 * tuning, UpdateCubemapWallIndex turns an edge number into two array indices, and UpdateUVValue
 * stores an offset at both in the shared static mCubemapUVOffsets, then resends mCubemapUVs2_SD
 * plus all offsets. ExportUVValues logs that same sum, and offsets persist across calls.
 */
package fi.solnotec.orion360;

import fi.solnotec.log.Logger;

/**
 * Class for adjusting UV coordinates for cubemap.
 */
public class OrionCubeMapUV {

    private final static String TAG = "OrionCubeMapUV";
    
    // Cubemap UV coordinates
    protected static float mCubemapUVs[] = {
            0.0f, 0.5f,
            0.333333f, 0.5f,
            0.333333f, 0.0f,
            0.0f, 0.0f,
            0.666667f, 1.0f,
            0.666667f, 0.5f,
            0.333333f, 0.5f,
            0.333333f, 1.0f,
            0.333333f, 0.0f,
            0.333333f, 0.5f,
            0.666667f, 0.5f,
            0.666667f, 0.0f,
            0.0f, 1.0f,
            0.333333f, 1.0f,
            0.333333f, 0.5f,
            0.0f, 0.5f,
            1.0f, 0.5f,
            1.0f, 0.0f,
            0.666667f, 0.0f,
            0.666667f, 0.5f,
            0.666667f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.5f,
            0.666667f, 0.5f
    };

    /**
     * Same face order as mCubemapUVs, but each corner sits slightly inside its grid cell, e.g. the
     * first corner (0.0, 0.5) becomes (0.0015, 0.4975).
     */
    protected static float mCubemapUVs1_HD[] =
    {
            0.0014999999f, 0.4975f,
            0.33133298f, 0.4975f,
            0.33133298f, 0.0015000001f,
            0.0014999999f, 0.0015000001f,

            0.66516703f, 0.9985f,
            0.66516703f, 0.5025f,
            0.335333f, 0.5025f,
            0.335333f, 0.9985f,

            0.334833f, 0.0025f,
            0.334833f, 0.49700004f,
            0.66516703f, 0.49700004f,
            0.66516703f, 0.0025f,


            0.0009999999f, 0.99799997f,
            0.331833f, 0.99799997f,
            0.331833f, 0.5025f,
            0.0009999999f, 0.5025f,
            0.998f, 0.498f,
            0.998f, 0.0029999996f,
            0.66816694f, 0.0029999996f,
            0.66816694f, 0.498f,
            0.668167f, 0.99749994f,
            0.99850005f, 0.99749994f,
            0.99850005f, 0.503f,
            0.668167f, 0.503f
    };

    /**
     * Faces 0 and 1 trade cells compared with mCubemapUVs1_HD and list their corners in another
     * order: face 0 lies in the middle column of the upper half (u 0.335 to 0.665, v 0.5025 to
     * 0.998), face 1 in the left column of the lower half. Faces 2 to 5 match mCubemapUVs1_HD
     * except the left u of face 5.
     */
    protected static float mCubemapUVs2_HD[] =
    {

            0.335333f, 0.99799997f,
            0.66516703f, 0.99799997f,
            0.66516703f, 0.5025f,
            0.335333f, 0.5025f,

            0.33183298f, 0.496f,
            0.33183298f, 0.0015000001f,
            0.0014999999f, 0.0015000001f,
            0.0014999999f, 0.496f,

            0.334833f, 0.0025f,
            0.334833f, 0.49700004f,
            0.66516703f, 0.49700004f,
            0.66516703f, 0.0025f,


            0.0009999999f, 0.99799997f,
            0.331833f, 0.99799997f,
            0.331833f, 0.5025f,
            0.0009999999f, 0.5025f,
            0.998f, 0.498f,
            0.998f, 0.0029999996f,
            0.66816694f, 0.0029999996f,
            0.66816694f, 0.498f,
            0.668667f, 0.99749994f,
            0.99850005f, 0.99749994f,
            0.99850005f, 0.503f,
            0.668667f, 0.503f
    };

    /**
     * Uses exactly the edge values of mCubemapUVs1_HD, arranged with faces 0 and 1 in the swapped
     * cells and corner order of mCubemapUVs2_HD.
     */
    protected static float mCubemapUVs3_HD[] =
    {
            0.335333f, 0.9985f,
            0.66516703f, 0.9985f,
            0.66516703f, 0.5025f,
            0.335333f, 0.5025f,

            0.33133298f, 0.4975f,
            0.33133298f, 0.0015000001f,
            0.0014999999f, 0.0015000001f,
            0.0014999999f, 0.4975f,

            0.334833f, 0.0025f,
            0.334833f, 0.49700004f,
            0.66516703f, 0.49700004f,
            0.66516703f, 0.0025f,


            0.0009999999f, 0.99799997f,
            0.331833f, 0.99799997f,
            0.331833f, 0.5025f,
            0.0009999999f, 0.5025f,
            0.998f, 0.498f,
            0.998f, 0.0029999996f,
            0.66816694f, 0.0029999996f,
            0.66816694f, 0.498f,
            0.668167f, 0.99749994f,
            0.99850005f, 0.99749994f,
            0.99850005f, 0.503f,
            0.668167f, 0.503f
    };

    /**
     * Cell layout and corner order of mCubemapUVs1_HD with different insets, for example (0.001,
     * 0.496) instead of (0.0015, 0.4975) for the first corner.
     */
    protected static float mCubemapUVs1_SD[] =
    {
            0.0009999999f, 0.496f,
            0.330333f, 0.496f,
            0.330333f, 0.006f,
            0.0009999999f, 0.006f,

            0.66516703f, 0.99549997f,
            0.66516703f, 0.5055f,
            0.336833f, 0.5055f,
            0.336833f, 0.99549997f,

            0.33383298f, 0.005f,
            0.33383298f, 0.49150005f,
            0.664167f, 0.49150005f,
            0.664167f, 0.005f,


            0.002f, 0.99499995f,
            0.329833f, 0.99499995f,
            0.329833f, 0.50699997f,
            0.002f, 0.50699997f,
            0.99850005f, 0.49449998f,
            0.99850005f, 0.0064999997f,
            0.67116696f, 0.0064999997f,
            0.67116696f, 0.49449998f,
            0.668167f, 0.99549997f,
            0.99750006f, 0.99549997f,
            0.99750006f, 0.5055f,
            0.668167f, 0.5055f

    };

    /**
     * Cell layout of mCubemapUVs2_HD with its own insets; this is also the base that UpdateUVValue
     * and ExportUVValues add mCubemapUVOffsets to.
     */
    protected static float mCubemapUVs2_SD[] =
    {

            0.336833f, 0.9935f,
            0.66516703f, 0.9935f,
            0.66516703f, 0.5055f,
            0.336833f, 0.5055f,

            0.329833f, 0.4955f,
            0.329833f, 0.006f,
            0.0009999999f, 0.006f,
            0.0009999999f, 0.4955f,

            0.33933297f, 0.005f,
            0.33933297f, 0.49150005f,
            0.664167f, 0.49150005f,
            0.664167f, 0.005f,


            0.002f, 0.9919999f,
            0.329833f, 0.9919999f,
            0.329833f, 0.50699997f,
            0.002f, 0.50699997f,
            0.99850005f, 0.49449998f,
            0.99850005f, 0.0064999997f,
            0.67116696f, 0.0064999997f,
            0.67116696f, 0.49449998f,
            0.67016697f, 0.99499995f,
            0.99750006f, 0.99499995f,
            0.99750006f, 0.505f,
            0.67016697f, 0.505f
    };

    /**
     * Uses the edge values of mCubemapUVs1_SD, with faces 0 and 1 moved into the swapped cells and
     * corner order of mCubemapUVs2_SD.
     */
    protected static float mCubemapUVs3_SD[] =
    {
            0.336833f, 0.99549997f,
            0.66516703f, 0.99549997f,
            0.66516703f, 0.5055f,
            0.336833f, 0.5055f,

            0.330333f, 0.496f,
            0.330333f, 0.006f,
            0.0009999999f, 0.006f,
            0.0009999999f, 0.496f,

            0.33383298f, 0.005f,
            0.33383298f, 0.49150005f,
            0.664167f, 0.49150005f,
            0.664167f, 0.005f,


            0.002f, 0.99499995f,
            0.329833f, 0.99499995f,
            0.329833f, 0.50699997f,
            0.002f, 0.50699997f,
            0.99850005f, 0.49449998f,
            0.99850005f, 0.0064999997f,
            0.67116696f, 0.0064999997f,
            0.67116696f, 0.49449998f,
            0.668167f, 0.99549997f,
            0.99750006f, 0.99549997f,
            0.99750006f, 0.5055f,
            0.668167f, 0.5055f
    };

    /**
     * Per-element additions to mCubemapUVs2_SD, aligned index for index with the 48-float tables;
     * all start at zero, so only entries set through UpdateUVValue change the result.
     */
    protected static float mCubemapUVOffsets[] = {
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,

            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,

            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
    };

    /**
     * Any index outside 0 to 6 makes getUVs return null, and that null is passed to the native
     * call unchanged.
     */
    public static void setupUVs(int uvIndex)
    {
        float[] uvs = getUVs(uvIndex);
        nativeSetupUVCubemap(uvs);
    }

    /**
     * Returns a copy of the cubemap UV coordinates array.
     * @param uvIndex integer id for the array to be used.
     */
    public static float[] getUVs(int uvIndex) {
        Logger.logD(TAG, "Mapping type: " + uvIndex);
        // Index 0 selects the grid with no insets, 1 to 3 the _HD tables and 4 to 6 the _SD
        // tables; returning a copy means callers can change the array without altering the shared
        // tables.
        switch(uvIndex){
            case 0:
            {
                // 48 is 6 faces times 4 corners times 2 coordinates; every table holds exactly
                // that many, so the loop never reads past an end.
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs[i];
                }

                return uvs;
            }
            case 1:
            {
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs1_HD[i];
                }

                return uvs;
            }
            case 2:
            {
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs2_HD[i];
                }

                return uvs;
            }
            case 3:
            {
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs3_HD[i];
                }

                return uvs;
            }

            case 4:
            {
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs1_SD[i];
                }

                return uvs;
            }

            case 5:
            {
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs2_SD[i];
                }

                return uvs;
            }

            case 6:
            {
                int uvSize = 48;
                float[] uvs = new float[uvSize];
                for (int i = 0; i < uvSize; i++)
                {
                    uvs[i] = mCubemapUVs3_SD[i];
                }

                return uvs;
            }
        }

        // Reached for any index outside 0 to 6.
        return null;
    }

    // Returns the pair of UV array indices that are adjusted together for the given index
    public static int[] UpdateCubemapWallIndex(int index){

        // Numbers 0 to 23 are four edges per face in face order; each pair names two coordinates
        // of one face that hold the same value, so one offset moves a whole edge. In
        // mCubemapUVs2_SD, index 0 gives {0, 6}, the u of corners 0 and 3, both 0.336833; index 1
        // gives {1, 3}, the v of corners 0 and 1, both 0.9935.
        switch(index)
        {
            case 0:
                return new int[]{0,6};

            case 1:
                return new int[]{1,3};

            case 2:
                return new int[]{2,4};

            case 3:
                return new int[]{5,7};

            case 4:
                return new int[]{12,14};

            case 5:
                return new int[]{9,15};

            case 6:
                return new int[]{8,10};

            case 7:
                return new int[]{11,13};

            case 8:
                return new int[]{16,18};

            case 9:
                return new int[]{19,21};

            case 10:
                return new int[]{20, 22};

            case 11:
                return new int[]{17, 23};

            case 12:
                return new int[]{24, 30};

            case 13:
                return new int[]{25, 27};

            case 14:
                return new int[]{26, 28};

            case 15:
                return new int[]{29, 31};

            case 16:
                return new int[]{36, 38};

            case 17:
                return new int[]{33, 39};

            case 18:
                return new int[]{32, 34};

            case 19:
                return new int[]{35, 37};

            case 20:
                return new int[]{40, 46};

            case 21:
                return new int[]{41, 43};

            case 22:
                return new int[]{42, 44};

            case 23:
                return new int[]{45, 47};

        }

        // Any number outside 0 to 23 gets null.
        return null;
    }

    /**
     * Sets, rather than adds to, the offset at both indices, so repeated calls on the same pair
     * keep only the last value. The array sent is always mCubemapUVs2_SD plus every stored offset,
     * whichever table setupUVs sent before. For example, value 0.002 at {0, 6} turns both 0.336833
     * entries into about 0.338833. An index outside 0 to 47 throws ArrayIndexOutOfBoundsException
     * before anything is sent, possibly after the first offset is already stored.
     */
    public static void UpdateUVValue(float value, int index0, int index1)
    {
        mCubemapUVOffsets[index0] = value;
        mCubemapUVOffsets[index1] = value;

        int uvSize = 48;
        float[] uvs = new float[uvSize];
        for (int i = 0; i < uvSize; i++)
        {
            uvs[i] = mCubemapUVs2_SD[i] + mCubemapUVOffsets[i];
        }

        nativeSetupUVCubemap(uvs);
    }

    /**
     * Logs the same sum UpdateUVValue sends, one corner per line as "u f, v f," inside braces, in
     * the form of the array initializers above; it changes no state.
     */
    public static void ExportUVValues()
    {
        Logger.logD(TAG, "UVs:");
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for(int j = 0; j < 48; j+=2)
        {
            float x = mCubemapUVs2_SD[j] + mCubemapUVOffsets[j];
            float y = mCubemapUVs2_SD[j+1] + mCubemapUVOffsets[j+1];
            sb.append("\t").append(x).append("f, ").append(y).append("f,\n");
        }
        sb.append("}\n");
        Logger.logD(TAG, sb.toString());
    }

    /**
     * Every caller here passes a 48-float array in the table layout above, or the null that
     * setupUVs forwards.
     */
    private static native void nativeSetupUVCubemap(float[] uvs);
}
