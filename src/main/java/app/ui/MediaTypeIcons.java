/*
 * Picks the icon an ImageView shows for a collection item from its item type, disc type, 3D and
 * box-set flags and a free-text disc type name. Movies and TV series are matched on that name,
 * lower-cased: first on exact names of digital stores and older formats, then on substrings of
 * physical disc formats, and otherwise on a generic type icon. Discs ignore the name and switch on
 * the DiscType enum instead, where the two flags choose 3D and box variants. Any other item type
 * leaves the view empty.
 */
package app.ui;

import android.widget.ImageView;

import dk.alvelor.mymovies4forandroidfree.R;

import app.movies.DiscType;
import app.movies.ItemType;

/**
 * Declared abstract with only a static member, so it is used without creating an instance.
 */
public abstract class MediaTypeIcons {
    /**
     * Sets the image as a side effect and returns nothing. mediaType must be non-null, because a
     * switch on a null enum throws NullPointerException. For the same reason discType must be
     * non-null when mediaType is DISC. disctypeName may be null.
     */
    public static void setMediaTypeIcon(ImageView imageView, ItemType mediaType, boolean is3d, boolean isBoxSet, String disctypeName, DiscType discType) {

        // Turning null into an empty string lets every toLowerCase call below run without a null
        // check, and such a name matches no test and reaches the fallback icon.
        if (disctypeName == null)
            disctypeName = "";

        // Only MOVIE, DISC and TV_SERIES get an icon; every other value takes the default branch.
        switch (mediaType) {
        case MOVIE:
            // The order of the tests decides the icon. Exact names are tried before substrings,
            // and each substring test must come before any shorter one it contains. "Blu-ray 3D +
            // DVD" contains "blu-ray 3d", "blu-ray" and "dvd", and gets the 3D icon only because
            // that test comes first. "HD DVD" gets the HD DVD icon rather than the DVD one for the
            // same reason. A name holding several formats gets the first one listed, so "4k ultra
            // hd + blu-ray" shows the Blu-ray icon. Matching ignores case: "Netflix" and "NETFLIX"
            // both give the Netflix icon.
            if (disctypeName.toLowerCase().equals("digital copy"))
                imageView.setImageResource(R.drawable.collection_item_type_digital_copy);
            else if (disctypeName.toLowerCase().equals("laserdisc"))
                imageView.setImageResource(R.drawable.collection_item_type_laser_disc);
            else if (disctypeName.toLowerCase().equals("amazon instant video") ||
                     disctypeName.toLowerCase().equals("amazon prime") ||
                     disctypeName.toLowerCase().equals("amazon video") ||
                     disctypeName.toLowerCase().equals("amazon prime video") ||
                     disctypeName.toLowerCase().equals("prime video"))
                imageView.setImageResource(R.drawable.collection_item_type_primevideo);
            else if (disctypeName.toLowerCase().equals("itunes"))
                imageView.setImageResource(R.drawable.collection_item_type_itunes);
            else if (disctypeName.toLowerCase().equals("netflix"))
                imageView.setImageResource(R.drawable.collection_item_type_netflix);
            else if (disctypeName.toLowerCase().equals("ultraviolet"))
                imageView.setImageResource(R.drawable.collection_item_type_ultraviolet);
            else if (disctypeName.toLowerCase().equals("umd"))
                imageView.setImageResource(R.drawable.collection_item_type_umd);
            else if (disctypeName.toLowerCase().equals("vhs"))
                imageView.setImageResource(R.drawable.collection_item_type_vhs);
            else if (disctypeName.toLowerCase().equals("video cd"))
                imageView.setImageResource(R.drawable.collection_item_type_vcd);
            else if (disctypeName.toLowerCase().equals("vudu") || disctypeName.toLowerCase().equals("vudo"))
                imageView.setImageResource(R.drawable.collection_item_type_vudu);
            else if (disctypeName.toLowerCase().equals("google play"))
                imageView.setImageResource(R.drawable.collection_item_type_google_play);
            else if (disctypeName.toLowerCase().equals("movies anywhere") || disctypeName.toLowerCase().equals("moviesanywhere"))
                imageView.setImageResource(R.drawable.collection_item_type_movies_anywhere);
            else if (disctypeName.toLowerCase().equals("hulu"))
                imageView.setImageResource(R.drawable.collection_item_type_hulu);
            else if (disctypeName.toLowerCase().equals("youtube") || disctypeName.toLowerCase().equals("you tube"))
                imageView.setImageResource(R.drawable.collection_item_type_youtube);
            else if (disctypeName.toLowerCase().equals("fandango"))
                imageView.setImageResource(R.drawable.collection_item_type_fandango);
            else if (disctypeName.toLowerCase().equals("flixster"))
                imageView.setImageResource(R.drawable.collection_item_type_flixster);
            else if (disctypeName.toLowerCase().equals("hbo"))
                imageView.setImageResource(R.drawable.collection_item_type_hbo);
            else if (disctypeName.toLowerCase().equals("plex"))
                imageView.setImageResource(R.drawable.collection_item_type_plex);
            else if (disctypeName.toLowerCase().equals("rakuten"))
                imageView.setImageResource(R.drawable.collection_item_type_rakuten);
            else if (disctypeName.toLowerCase().equals("sky"))
                imageView.setImageResource(R.drawable.collection_item_type_skystore);
            else if (disctypeName.toLowerCase().equals("disneyplus") || disctypeName.toLowerCase().equals("disney plus") || disctypeName.toLowerCase().equals("disney+"))
                imageView.setImageResource(R.drawable.collection_item_type_disneyplus);
            else if (disctypeName.toLowerCase().contains("blu-ray 3d") || disctypeName.toLowerCase().contains("blu ray 3d") || disctypeName.toLowerCase().contains("bluray 3d") || disctypeName.toLowerCase().contains("blue ray 3d") || disctypeName.toLowerCase().equals("blue-ray 3d"))
                imageView.setImageResource(R.drawable.collection_item_type_bluray3d);
            else if (disctypeName.toLowerCase().contains("blu-ray") || disctypeName.toLowerCase().contains("blu ray") || disctypeName.toLowerCase().contains("bluray") || disctypeName.toLowerCase().contains("blue ray") || disctypeName.toLowerCase().equals("blue-ray"))
                imageView.setImageResource(R.drawable.collection_item_type_bluray);
            else if (disctypeName.toLowerCase().contains("hd dvd") || disctypeName.toLowerCase().contains("hddvd"))
                imageView.setImageResource(R.drawable.collection_item_type_hddvd);
            else if (disctypeName.toLowerCase().contains("4k ultra hd") || disctypeName.toLowerCase().contains("4kultrahd"))
                imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
            else if (disctypeName.toLowerCase().contains("laser disc") || disctypeName.toLowerCase().contains("laserdisc"))
                imageView.setImageResource(R.drawable.collection_item_type_laser_disc);
            else if (disctypeName.toLowerCase().contains("dvd"))
                imageView.setImageResource(R.drawable.collection_item_type_dvd);
            else
                imageView.setImageResource(R.drawable.collection_item_type_movie);
            // The chain ends in a plain else, so a movie always gets an icon, the generic movie
            // one when no name test matched.
            break;

        // The disc type name plays no part here; the icon comes only from discType and the two
        // flags.
        case DISC:
            switch (discType) {
            // Blu-ray is the only disc type where is3d counts, giving four possible icons; for
            // example, is3d true and isBoxSet false gives the plain 3D Blu-ray icon.
            case BLU_RAY:
                if (is3d) {
                    // Box sets use separate box icons, and the same split applies to HD DVD, 4K
                    // Ultra HD and DVD below.
                    if (isBoxSet)
                        imageView.setImageResource(R.drawable.collection_item_type_bluray_3d_box);
                    else
                        imageView.setImageResource(R.drawable.collection_item_type_bluray3d);
                } else {
                    if (isBoxSet)
                        imageView.setImageResource(R.drawable.collection_item_type_bluray_box);
                    else
                        imageView.setImageResource(R.drawable.collection_item_type_bluray);
                }
                break;

            // is3d is ignored for HD DVD, as it is for every disc type other than Blu-ray.
            case HD_DVD:
                if (isBoxSet)
                    imageView.setImageResource(R.drawable.collection_item_type_hddvd_box);
                else
                    imageView.setImageResource(R.drawable.collection_item_type_hddvd);
                break;

            // The leading underscore is needed because a Java identifier cannot start with a
            // digit.
            case _4K_ULTRA_HD:
                if (isBoxSet)
                    imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd_box);
                else
                    imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
                break;

            case LASER_DISC:
                if (isBoxSet)
                    imageView.setImageResource(R.drawable.collection_item_type_laser_disc);
                else
                    imageView.setImageResource(R.drawable.collection_item_type_laser_disc);
                break;

            // DVD shares its branch with default, so any disc type not listed above, including
            // constants added to the enum later, gets the DVD or DVD box icon.
            case DVD:
            default:
                if (isBoxSet)
                    imageView.setImageResource(R.drawable.collection_item_type_dvd_box);
                else
                    imageView.setImageResource(R.drawable.collection_item_type_dvd);
                break;
            }
            // Ends the outer DISC case; without it, control would fall into TV_SERIES and
            // overwrite the disc icon with one derived from the name.
            break;

        // Uses the same name tests in the same order as MOVIE, so the same ordering rules apply
        // here. A name added or changed in one chain needs the same change in the other to keep
        // both item types consistent.
        case TV_SERIES:
            if (disctypeName.toLowerCase().equals("digital copy"))
                imageView.setImageResource(R.drawable.collection_item_type_digital_copy);
            else if (disctypeName.toLowerCase().equals("laserdisc"))
                imageView.setImageResource(R.drawable.collection_item_type_laser_disc);
            else if (disctypeName.toLowerCase().equals("amazon instant video") ||
                     disctypeName.toLowerCase().equals("amazon prime") ||
                     disctypeName.toLowerCase().equals("amazon video") ||
                     disctypeName.toLowerCase().equals("amazon prime video") ||
                     disctypeName.toLowerCase().equals("prime video"))
                imageView.setImageResource(R.drawable.collection_item_type_primevideo);
            else if (disctypeName.toLowerCase().equals("itunes"))
                imageView.setImageResource(R.drawable.collection_item_type_itunes);
            else if (disctypeName.toLowerCase().equals("netflix"))
                imageView.setImageResource(R.drawable.collection_item_type_netflix);
            else if (disctypeName.toLowerCase().equals("ultraviolet"))
                imageView.setImageResource(R.drawable.collection_item_type_ultraviolet);
            else if (disctypeName.toLowerCase().equals("umd"))
                imageView.setImageResource(R.drawable.collection_item_type_umd);
            else if (disctypeName.toLowerCase().equals("vhs"))
                imageView.setImageResource(R.drawable.collection_item_type_vhs);
            else if (disctypeName.toLowerCase().equals("video cd"))
                imageView.setImageResource(R.drawable.collection_item_type_vcd);
            else if (disctypeName.toLowerCase().equals("vudu") || disctypeName.toLowerCase().equals("vudo"))
                imageView.setImageResource(R.drawable.collection_item_type_vudu);
            else if (disctypeName.toLowerCase().equals("google play"))
                imageView.setImageResource(R.drawable.collection_item_type_google_play);
            else if (disctypeName.toLowerCase().equals("movies anywhere") || disctypeName.toLowerCase().equals("moviesanywhere"))
                imageView.setImageResource(R.drawable.collection_item_type_movies_anywhere);
            else if (disctypeName.toLowerCase().equals("hulu"))
                imageView.setImageResource(R.drawable.collection_item_type_hulu);
            else if (disctypeName.toLowerCase().equals("youtube") || disctypeName.toLowerCase().equals("you tube"))
                imageView.setImageResource(R.drawable.collection_item_type_youtube);
            else if (disctypeName.toLowerCase().equals("fandango"))
                imageView.setImageResource(R.drawable.collection_item_type_fandango);
            else if (disctypeName.toLowerCase().equals("flixster"))
                imageView.setImageResource(R.drawable.collection_item_type_flixster);
            else if (disctypeName.toLowerCase().equals("hbo"))
                imageView.setImageResource(R.drawable.collection_item_type_hbo);
            else if (disctypeName.toLowerCase().equals("plex"))
                imageView.setImageResource(R.drawable.collection_item_type_plex);
            else if (disctypeName.toLowerCase().equals("rakuten"))
                imageView.setImageResource(R.drawable.collection_item_type_rakuten);
            else if (disctypeName.toLowerCase().equals("sky"))
                imageView.setImageResource(R.drawable.collection_item_type_skystore);
            else if (disctypeName.toLowerCase().equals("disneyplus") || disctypeName.toLowerCase().equals("disney plus") || disctypeName.toLowerCase().equals("disney+"))
                imageView.setImageResource(R.drawable.collection_item_type_disneyplus);
            else if (disctypeName.toLowerCase().contains("blu-ray 3d") || disctypeName.toLowerCase().contains("blu ray 3d") || disctypeName.toLowerCase().contains("bluray 3d") || disctypeName.toLowerCase().contains("blue ray 3d")  || disctypeName.toLowerCase().equals("blue-ray 3d"))
                imageView.setImageResource(R.drawable.collection_item_type_bluray3d);
            else if (disctypeName.toLowerCase().contains("blu-ray") || disctypeName.toLowerCase().contains("blu ray") || disctypeName.toLowerCase().contains("bluray") || disctypeName.toLowerCase().contains("blue ray")  || disctypeName.toLowerCase().equals("blue-ray"))
                imageView.setImageResource(R.drawable.collection_item_type_bluray);
            else if (disctypeName.toLowerCase().contains("hd dvd") || disctypeName.toLowerCase().contains("hddvd"))
                imageView.setImageResource(R.drawable.collection_item_type_hddvd);
            else if (disctypeName.toLowerCase().contains("4k ultra hd") || disctypeName.toLowerCase().contains("4kultrahd"))
                imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
            else if (disctypeName.toLowerCase().contains("laser disc") || disctypeName.toLowerCase().contains("laserdisc"))
                imageView.setImageResource(R.drawable.collection_item_type_laser_disc);
            else if (disctypeName.toLowerCase().contains("dvd"))
                imageView.setImageResource(R.drawable.collection_item_type_dvd);
            else
                imageView.setImageResource(R.drawable.collection_item_type_tvseries);
            // The final else gives unmatched names the generic TV series icon, the only point
            // where this chain differs from the MOVIE chain.
            break;

        // Clearing the bitmap makes the view show nothing instead of keeping whatever icon it
        // showed before.
        default:
            imageView.setImageBitmap(null);
            break;
        }
    }
}
