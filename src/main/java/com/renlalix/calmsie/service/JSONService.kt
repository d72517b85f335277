package com.renlalix.calmsie.service

import com.renlalix.calmsie.models.Composer

/**
 * Both members have empty bodies; the completion callback is never invoked.
 */
class JSONService {

    companion object{
        fun savePlayingComposersIntoFavourite(collectionName: String){
        }
    }

    fun getFavouriteComposers(completion: (ArrayList<Composer>) -> Unit){
    }
}
