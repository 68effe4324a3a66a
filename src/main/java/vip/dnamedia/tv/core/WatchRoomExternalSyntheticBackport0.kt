package vip.dnamedia.tv.core
