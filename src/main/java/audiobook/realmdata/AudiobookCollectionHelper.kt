package audiobook.realmdata

/**
 * Book identifiers the lists start from: archive.org LibriVox books with their covers, the
 * recommended ones among them, and Wolne Lektury books with their covers for Polish.
 */
class AudiobookCollectionHelper {
    companion object {
        val coverArray = listOf(
            "adventures_sherlock_holmes_librivox",
            "pride_prejudice_librivox",
            "alice_wonderland_librivox",
            "treasure_island_librivox",
            "frankenstein_librivox",
            "war_of_the_worlds_librivox"
        ).associateWith { "https://archive.org/services/img/$it" }

        val recommendations = listOf(
            "pride_prejudice_librivox",
            "frankenstein_librivox",
            "war_of_the_worlds_librivox"
        )

        val coverArrayPLWolneLektury = listOf("pan-tadeusz", "lalka", "quo-vadis")
            .associateWith { "https://wolnelektury.pl/media/book/cover/$it.jpg" }
    }
}
