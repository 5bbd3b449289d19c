/*
 * Resizes a Fresco SimpleDraweeView to the proportions of the loaded image, so the view reshapes
 * as soon as a first version arrives and again when the final one is set.
 */
package com.cynovik.guide.fragment

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo

class GuideDetailFragImageListener(private val image: SimpleDraweeView) :
    BaseControllerListener<ImageInfo>() {

    private fun updateViewSize(info: ImageInfo?) {
        if (info != null) {
            // Both sides are converted to Float so the result is not an integer division; a
            // 1200x800 image gives an aspect ratio of 1.5.
            image.aspectRatio = info.width.toFloat() / info.height.toFloat()
        }
    }

    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
        updateViewSize(imageInfo)
    }

    override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
        updateViewSize(imageInfo)
    }
}
