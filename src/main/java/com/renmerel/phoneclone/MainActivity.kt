package com.renmerel.phoneclone

import android.app.Activity

class MainActivity : Activity()
