package com.rennedex.tv.data
