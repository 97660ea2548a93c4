/*
 * Compiles a one-method class with the shared compiler, then checks that its effect annotation is
 * the only annotation on the method's symbol and that it is static.
 */
package bratarex

import org.junit.Assert._
import org.junit.Test
import scala.reflect.internal.util.BatchSourceFile

class IoAnnotationTest {
  import TestGlobal._

  @Test def ioStaysOnTheCompiledMethod(): Unit = {
    new g.Run().compileSources(List(new BatchSourceFile("Reader.scala",
      "package reader; class Reader { @scala.annotation.effects.io def read(): Int = 1 }")))
    assertFalse(g.reporter.hasErrors)
    val read = g.rootMirror.getClassByName(g.newTypeName("reader.Reader")).info.decl(g.newTermName("read"))
    assertEquals(List("scala.annotation.effects.io"), read.annotations.map(_.atp.toString))
    // Only a static annotation is kept in the compiled class.
    assertTrue(read.annotations.head.isStatic)
  }
}
