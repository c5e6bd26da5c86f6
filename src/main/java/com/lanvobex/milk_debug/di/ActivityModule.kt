/*
 * Koin module creating a new RewardTimer per request from a passed activity.
 */
package com.lanvobex.milk_debug.di

import androidx.appcompat.app.AppCompatActivity
import com.lanvobex.milk_debug.ads.RewardTimer
import org.koin.dsl.module

val activityModule = module {
  factory { (activity: AppCompatActivity) -> RewardTimer(activity, get()) }
}
