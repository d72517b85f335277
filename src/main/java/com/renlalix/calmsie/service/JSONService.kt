package com.renlalix.calmsie.service

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renlalix.calmsie.activities.ComposersActivity
import com.renlalix.calmsie.models.Composer
import com.renlalix.calmsie.utils.Constants
import java.io.File

/**
 * Keeps favourite mixes in a JSON file in the app's files folder: each collection name maps to the
 * composers that were playing when it was saved, each with its volume then.
 */
class JSONService {

    companion object{
        private const val favouritesFile = "favourites.json"

        fun savePlayingComposersIntoFavourite(collectionName: String){
            val playing = ArrayList<Composer>()
            Constants.composers?.forEach {
                val info = MultiplayerService.playingComposers[it.demo_sound_url] ?: return@forEach
                it.volume = info.volume.toDouble()
                playing.add(it)
            }
            val favourites = readFavourites()
            favourites[collectionName] = playing
            File(ComposersActivity.context.filesDir, favouritesFile).writeText(Gson().toJson(favourites))
        }

        private fun readFavourites(): MutableMap<String, ArrayList<Composer>> {
            val file = File(ComposersActivity.context.filesDir, favouritesFile)
            if (!file.exists()) return LinkedHashMap()
            val type = object : TypeToken<MutableMap<String, ArrayList<Composer>>>() {}.type
            return Gson().fromJson(file.readText(), type)
        }
    }

    fun getFavouriteComposers(completion: (ArrayList<Composer>) -> Unit){
        completion(ArrayList(readFavourites().values.flatten()))
    }
}
