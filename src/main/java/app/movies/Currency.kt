package app.movies

/**
 * The currencies a purchase or value price can be given in, by ISO 4217 code; personal data
 * stores the entry's name.
 */
enum class Currency {
    UNDEFINED,
    AUD, BRL, CAD, CHF, CNY, CZK, DKK, EUR, GBP, HKD, HUF, INR, JPY, KRW, MXN, NOK, NZD, PLN, RUB, SEK, SGD, TRY, USD, ZAR
}
