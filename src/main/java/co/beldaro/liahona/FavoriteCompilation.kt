/*
 * Holds a monther string with its PostIteration entries, empty unless given.
 */
package co.beldaro.liahona

class FavoriteCompilation(var monther: String, var entries : List<PostIteration> = ArrayList())
