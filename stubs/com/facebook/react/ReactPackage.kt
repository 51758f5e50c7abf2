// Stand-in for React Native's ReactPackage.
package com.facebook.react

interface ReactPackage
