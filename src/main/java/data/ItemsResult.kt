package data

import app.movies.Disc2

/** The discs the barcode scanner has kept between its visits. */
class ItemsResult(val items: List<Disc2>)
