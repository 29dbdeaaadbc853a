/*
 * Draws a captcha code as dark seven-segment digits on a white PNG, one 24-pixel cell per
 * character, written out with ImageIO.
 */
package server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Draws a captcha's digits into a small PNG, as seven-segment figures (no fonts needed).
 */
object CaptchaImage {
  // Segments a..g of each digit, as in a seven-segment display.
  private val segments = listOf("abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg")

  fun png(code: String): ByteArray {
    // Four digits give a 104 by 40 image: 24 pixels each plus an 8-pixel margin.
    val image = BufferedImage(24 * code.length + 8, 40, BufferedImage.TYPE_INT_RGB)
    fill(image, 0, 0, image.width, image.height, 0xFFFFFF)
    code.forEachIndexed { index, char ->
      val x = 8 + index * 24
      // char - '0' is the index, so any character other than a digit 0 to 9 falls outside the list
      // and throws.
      for (segment in segments[char - '0']) {
        when (segment) {
          'a' -> fill(image, x, 4, 14, 3, 0x333333)
          'b' -> fill(image, x + 12, 4, 3, 16, 0x333333)
          'c' -> fill(image, x + 12, 19, 3, 16, 0x333333)
          'd' -> fill(image, x, 33, 14, 3, 0x333333)
          'e' -> fill(image, x, 19, 3, 16, 0x333333)
          'f' -> fill(image, x, 4, 3, 16, 0x333333)
          'g' -> fill(image, x, 18, 14, 3, 0x333333)
        }
      }
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return out.toByteArray()
  }

  private fun fill(image: BufferedImage, x: Int, y: Int, width: Int, height: Int, rgb: Int) {
    for (i in x until x + width) for (j in y until y + height) image.setRGB(i, j, rgb)
  }
}
