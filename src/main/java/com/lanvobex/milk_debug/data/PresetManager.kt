/*
 * Keeps a local copy of a Firebase Storage tree in a "Market" folder under the app's files
 * directory and builds the preset catalogue from that copy. Each top-level storage item becomes a
 * category folder holding a "data" file and ".milk" preset files. The constructor rebuilds
 * categories from disk, and refresh downloads new files and then every file, flagging changed ones
 * as unviewed. Listing rescans the folder on each call and marks each preset locked unless its
 * category, a purchase or a reward unlocks it. The shared category list is only sorted, modified
 * or listed inside @Synchronized methods.
 */
package com.lanvobex.milk_debug.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageReference
import com.lanvobex.milk_debug.billing.AppPurchases
import com.lanvobex.milk_debug.billing.Purchasables
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PresetManager(
  private val context: Context,
  private val appPurchases: AppPurchases,
  private val appPreferences: AppPreferences,
  private val purchasables: Purchasables
) {
  private val storageRef = FirebaseStorage.getInstance().reference
  private val localMarketDirectory = File(context.filesDir, "Market").apply { mkdir() }
  private var categories = mutableListOf<Category>()
  init {
    val localCats = mutableListOf<Category>()
    localMarketDirectory.listFiles()?.forEach {
      try {
        // Local entries are category folders named without a dot, so substringBefore returns the
        // whole name.
        val name = it.name.substringBefore(".").uppercase()
        // Throws when a folder has no "data" file; the catch then skips that folder without
        // logging.
        val desc = File(it, "data").readText()
        val category = Category(name, name, desc, this)
        localCats.add(category)
      } catch (e: Exception) {
      }
    }
    categories = localCats
    sortCategories()
    // Fills purchasables.productIds with the ids from each category's allPresets, so billing knows
    // the products before any purchase.
    updateAppPurchaseIds()
  }

  enum class LoadType {
    OLD, NEW, ALL
  }
  //Load Data from server
  fun refresh(): Job = GlobalScope.launch(Dispatchers.IO) {
    try {
      load(LoadType.NEW)
      load(LoadType.OLD)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  suspend fun load(loadType: LoadType) {
    // Top-level storage items define the categories: "exclusive.json" becomes "EXCLUSIVE".
    val catReferences = storageRef.listAll().await().items.map {
      val name = it.name.substringBefore(".").uppercase()
      it to name
    }
    for ((catRef, catName) in catReferences) {
      val catDirectory = File(localMarketDirectory, catName).apply { if (!exists()) mkdir() }
      // What is stored as the category description is the item's download URL, not its contents.
      val desc = catRef.downloadUrl.await()
      File(catDirectory, "data").apply {
        createNewFile()
        writeText(desc.toString())
      }
      // add category or update existing category
      addOrUpdate(Category(catName, catName, desc.toString(), this))
    }

    for ((_, catName) in catReferences) {
      val catDirectory = File(localMarketDirectory, catName)
      // Checked after the descriptor loop has written "data", so a category that holds only that
      // file counts as empty; a missing directory counts as empty.
      val isRepack = catDirectory.list()?.all { it == "data" } ?: true
      // Looks up a storage folder named with the uppercased category name. Under NEW, files
      // already on disk are skipped.
      val visualizationsRef = storageRef.child(catName).listAll().await().items.filter {
        when (loadType) {
          LoadType.NEW -> File(catDirectory, it.name).exists().not()
          else -> true
        }
      }
      visualizationsRef.forEach { ref ->
        Log.d("RefreshFiles", "loading ${ref.name}" )
        // Caps each download at 1 MiB. A larger object makes await throw, which aborts the whole
        // load.
        val data = ref.getBytes(1024 * 1024).await()
        val file = File(catDirectory, ref.name)
        // Creating the file first lets the read below succeed for a new preset. An empty file
        // never equals non-empty downloaded bytes, so it counts as changed.
        file.createNewFile()
        val isUnviewed = file.run {
          val existingVis = FileInputStream(this).use { it.readBytes() }
          val isCurrent = data.contentEquals(existingVis)
          // A changed file is flagged unviewed only if the category had no presets before this
          // load. This stops the first download of a category from marking every preset as new.
          isCurrent.not() && !isRepack
        }
        file.writeBytes(data)
        if (isUnviewed) appPreferences.addUnviewedVisualization(ref.name)
      }
    }

    // updateTestCategory has an empty body, so this call has no effect.
    this.updateTestCategory()
    this.sortCategories()
    //remove deleted files from local directory
    checkDeleted()
  }

  @Synchronized
  private fun addOrUpdate(category: Category) {
    // Matching relies on Category equality: a hit replaces the stored entry in place, and a miss
    // appends it.
    val index = categories.indexOf(category)
    if (index == -1) {
      categories.add(category)
    } else {
      categories[index] = category
    }
  }

  /**
   * Checks the metadata of every local preset against storage. The listeners run asynchronously,
   * so deletions can happen after load has returned.
   */
  private fun checkDeleted(){
    try {
      localMarketDirectory.listFiles()?.forEach { catDir ->
        catDir?.listFiles()?.forEach { visFile ->
          val visName = visFile.name.substringBeforeLast(".milk")

          if (visName != "data") {

            // The remote path is rebuilt from the local folder and file names, so it only resolves
            // when those match the storage names.
            val ref = storageRef.child(catDir.name + "/" + visFile.name)

            ref.metadata.addOnSuccessListener {

              Log.d("checkDeletedTAG", "file exists : $visName")

            }.addOnFailureListener { exception ->
              if (exception is StorageException) {

                // Only a confirmed "object not found" deletes the local file. Other failures, such
                // as network errors, keep it.
                if (exception.errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                  Log.d("checkDeletedTAG", "File not exist : $visName")
                  visFile.delete()
                }
              }
            }
          }
        }
      }
    }
    catch (e: Exception) { }
  }

  @Synchronized
  fun listCategories(): List<Category> {
    sortCategories()
    // The TEST category is visible only in pro mode.
    return categories.filter { appPreferences.isProModeEnabled || it.name != "TEST" }
  }

  //List All Visualizations
  @Synchronized
  fun listAll(categoryId: String? = null): List<Preset> {
    // The empty check is needed because reduce throws on an empty list. Otherwise the per-category
    // lists are concatenated in category order.
    return if (categoryId == null) {
      // group all categories
      if (categories.isEmpty()) emptyList()
      else categories.map {
        listAllInCategory(it.id)
      }.reduce { acc, presets -> acc + presets }
    } else {
      listAllInCategory(categoryId)
    }
  }

  private fun listAllInCategory(categoryId: String): List<Preset> {
    val isFullCategoryUnlocked = isAllCategoryUnlocked(categoryId)
    // listFiles returns null for a missing folder, which yields no presets.
    val dir = File(localMarketDirectory, categoryId).listFiles() ?: return emptyList()
    return dir.filter {
      it.extension == "milk"
    }.map { presetFile ->
      val presetId = idFromName(categoryId, presetFile.name)
      val isOnePresetUnlocked = isPresetUnlocked(presetId)
      // The file "Artist - Cool Wave.milk" gives the name "Cool Wave" and, through idFromName in
      // SPECTRUM, the id "spectrum_artist_cool_wave_milk".
      val presetName = presetFile.name.substringAfter("- ").substringBefore(".milk")
      val isLocked = !isFullCategoryUnlocked && !isOnePresetUnlocked

      val isNew = appPreferences.unviewedVisualizations().contains(presetFile.name)

      // Every preset in a folder gets the same visual id, built from its parent directory path.
      val presetVisualId =
        "dir://" + Uri.fromFile(presetFile.parentFile).path

      val visualizationProperties =
        VisualizationProperties(presetVisualId, presetFile.name, presetFile)

      Preset(presetName, presetId, categoryId, isLocked, isNew, visualizationProperties)
    }.sortedBy {preset ->
      preset.name
    }
  }

  // List locked visualizations
  fun listLocked(categoryId: String? = null): List<Preset> {
    return listAll(categoryId).filter { it.locked }
  }
  //  List unlocked visualizations
  fun listUnlocked(categoryId: String? = null): List<Preset> {
    return listAll(categoryId).filter { !it.locked }
  }
  fun setViewed(preset: Preset) {
    appPreferences.setVisualizationViewed(preset.visualizationProperties.fileName)
  }
  private fun idFromName(categoryName: String, presetName: String): String =
    "$categoryName.$presetName".replace("[.\\-/(/)\\s/+]+".toRegex(), "_").lowercase()

  // sort categories by name, SPECTRUM first and EXCLUSIVE second
  @Synchronized
  private fun sortCategories() {
    // SPECTRUM sorts first, EXCLUSIVE second, and all other categories follow alphabetically by
    // name.
    categories.sortWith { c1, c2 ->
      run<Int> {
        if (c1.name == "SPECTRUM") return@run -1
        if (c2.name == "SPECTRUM") return@run 1
        if (c1.name == "EXCLUSIVE") return@run -1
        if (c2.name == "EXCLUSIVE") return@run 1
        c1.name.compareTo(c2.name)
      }
    }
  }

  private fun updateAppPurchaseIds() {
    purchasables.productIds = (
        mutableListOf<String>().apply {
          categories.forEach { category ->
            addAll(category.allPresets.map { it.id })
          }
        }
    )
  }

  private fun isAllCategoryUnlocked(category: Category) = isAllCategoryUnlocked(category.id)
  private fun isAllCategoryUnlocked(categoryId: String): Boolean {
    // SPECTRUM and TEST are always unlocked. Any other category unlocks when a package like
    // "exclusive.poweramp.vis" is installed.
    if(categoryId == "SPECTRUM") return true
    if(categoryId == "TEST") return true
    val pm = context.packageManager
    return isPackageInstalled("$categoryId.poweramp.vis".lowercase(), pm)
  }
  private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
    var isInstalled = false
    try {
      // getPackageInfo throws NameNotFoundException for a missing package, which leaves
      // isInstalled false.
      packageManager.getPackageInfo(packageName, 0)
      isInstalled = true
    } catch (e: PackageManager.NameNotFoundException) {
    }
    return isInstalled
  }
  private fun isPresetUnlocked(presetId: String): Boolean {
    // Any of these unlocks a single preset: the all-presets purchase, a purchase of this preset's
    // id, or a stored reward.
    return appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS.string) ||
        appPurchases.isPurchased(presetId) ||
        appPreferences.isPresetUnlockedByReward(presetId)
  }
  // rewards are available when more than 20 presets are locked
  fun isRewardsAvailable(): Boolean = listAll().filter { it.locked }.count() > 20

  //  purchase visualization
  fun purchasePreset(presetId: String, onComplete: (Boolean) -> Unit) {
    // Refreshes the product ids before billing starts, so presets added since construction are
    // included.
    updateAppPurchaseIds()
    appPurchases.startPurchase(presetId) { res ->
      onComplete(res == AppPurchases.Result.OK)
    }
  }

  fun isAllPresetsUnlocked() = appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS)

  fun purchaseAllPresets(onComplete: (Boolean) -> Unit) {
    updateAppPurchaseIds()
    appPurchases.startPurchase(AppPurchases.Purchases.ALL_PRESETS.string) { res ->
      onComplete(res == AppPurchases.Result.OK)
    }
  }

  fun awardPreset(presetId: String) {
    // The reward is persisted in preferences, and isPresetUnlocked reads it back on later
    // listings.
    appPreferences.setPresetUnlockedByReward(presetId)
  }

  private fun updateTestCategory() {
  }

}
