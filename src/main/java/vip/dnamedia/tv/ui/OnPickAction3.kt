package vip.dnamedia.tv.ui
