/*
 * Upgrades the stored Realm schema when its version changes. Every run makes sure a Prompt class
 * keyed by id exists and that Post has a prompt string field. Only a move from version 0 also runs
 * migrateTo1, which adds fields to PostIteration and splits its passage text into a list of
 * PassageRef objects.
 */
package co.beldaro.liahona

import android.util.Log
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.RealmList
import io.realm.RealmMigration

class RealmMigrations : RealmMigration {

  override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

    Log.v("wtf_migration", "from $oldVersion to $newVersion")
    val schema = realm.schema

    // The guard stops this step from trying to create a class that already exists.
    if (!schema.contains("Prompt")) {
      schema.create("Prompt").apply {
        addField("id", String::class.java)
        addField("text", String::class.java)
        addPrimaryKey("id")
      }
    }

    fun migrateTo1() {

      val postIterationRealmObjectSchema = schema.get("PostIteration").apply {
        this?.addField("intro", String::class.java)
        this?.addField("passageLink", String::class.java)
        // transform visits each stored PostIteration and sets the title to the first line of its
        // passage, for example "Book 3:16-18". A null passage leaves the title unset.
        this?.addField("passageTitle", String::class.java)?.transform {
          it.get<String>("passage")?.run {
            it.set("passageTitle", this.split("\n")[0])
          }
        }
      }

      val passageRefRealmObjectSchema = schema.create("PassageRef").apply {
        addField("text", String::class.java)
        addField("ref", String::class.java)
      }

      // Split the stored passage into one PassageRef per verse line, numbered from the header's first verse
      postIterationRealmObjectSchema?.addRealmListField("passageRefs", passageRefRealmObjectSchema)?.transform { iteration ->

        try {
          // Any failure while parsing, such as a header without ':', is caught and swallowed. That
          // iteration then keeps an empty list and its first-line title.
          iteration.get<String>("passage")?.run {

            val passageLines = split("\n")
            val header = passageLines.get(0)
            val book = header.split(":")[0]
            // From "Book 3:16-18" this gives book "Book 3" and startNum 16. A non-numeric start
            // becomes 0.
            var startNum = header.split(":")[1].split("-")[0].toIntOrNull() ?: 0

            // For "Book 3:16,18" the hyphen split yields "16,18", which is not a number, so the
            // start is taken before the comma instead.
            if (header.contains(",")) {
              startNum = header.split(":")[1].split(",")[0].toIntOrNull() ?: 0
            }

            var verseCount = 0

            val passageRefs = RealmList<DynamicRealmObject>()

            passageLines.forEach { line ->
              if (line.isNotBlank() && !line.startsWith(book)) {
                verseCount += 1
                val passageRef = realm.createObject("PassageRef")
                passageRef.set("text", line)
                passageRef.set("ref", (startNum + verseCount - 1).toString())
                passageRefs.add(passageRef)
              }
            }

            iteration.setList("passageRefs", passageRefs)

            // With start 16 and three verses the title becomes "Book 3:16-18". With two or fewer
            // verses, or start 0, the first-line title stays.
            if (startNum != 0 && verseCount > 2) {
              iteration.set("passageTitle", book + ":" + startNum + "-" + (startNum + verseCount - 1))
            }

          }
        } catch (e: Exception) {
        }
      }

    }

    // Databases starting from version 1 or later skip this step.
    if (oldVersion == 0L && newVersion >= 1L) {
      migrateTo1()
    }

    // Runs on every migration. hasField keeps the field from being added twice, and a missing Post
    // class is skipped.
    schema.get("Post").apply {
      if (this?.hasField("prompt") != true) this?.addField("prompt", String::class.java)
    }

  }

}
