package sanity.freeaudiobooks.activity

import androidx.appcompat.app.AppCompatActivity

class BookmarkEpisodeListActiviy : AppCompatActivity()
