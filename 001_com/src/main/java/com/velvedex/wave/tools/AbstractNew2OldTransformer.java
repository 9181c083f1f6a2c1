/*
 * Turns a tree of parameter novas into the flat text form Toolgen reads. flattenStructure walks
 * the direct children of a nova and passes each child to convertParameter. convertParameter
 * dispatches on the child's type to literal text, a field reference, a prompt reference or a
 * %variable. Prompt conversion also records each prompt name in the TransformerExtData given to
 * setExtData, which has to be set before flattening for those names to be collected. Text pieces
 * are never braced; other pieces are braced when requireBraces is true.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

/**
 *  Contains the methods to convert the new Toolbar structure into
 *  the old structure compatible with Toolgen.
 *
 */
abstract class AbstractNew2OldTransformer implements New2OldTransformer
{

  /**
   * Kept across conversions until replaced; while null, prompt names are not recorded.
   */
  private TransformerExtData _extData;


  /**
   * Converts the nova structure for parameters into a string representation compatible with Toolgen.
   * 
   * @param structuralNova nova
   * @param requireBraces true if we need braces around elements
   * @return the string representing the parameter nova structure
   * @throws NoSuchItemException
   */
  protected String flattenStructure (Nova structuralNova, boolean requireBraces) throws NoSuchItemException
  {
    StringBuffer flatBuffer = new StringBuffer();

    // Only direct children are visited; convertParameter does not descend into a child's own
    // novas.
    for (int i = 0; i < structuralNova.getNovaCount(); i++)
    {
      Nova paramComp = structuralNova.getNovaAt(i);
      convertParameter(flatBuffer, paramComp, requireBraces);
    }

    return flatBuffer.toString();
  }


  /**
   * Sets transient variables, to communicate between different conversions
   */
  protected void setExtData (TransformerExtData extData)
  {
    _extData = extData;
  }

  protected void convertParameter (StringBuffer flatBuffer, Nova paramComp, boolean requireDelim) throws NoSuchItemException
  {

    StringBuffer convertedComp = new StringBuffer();

    String elemType = paramComp.getType();

    if ("text".equals(elemType))
    {
      convertedComp = new StringBuffer((String)paramComp.getProperty("data"));
    }
    else if ("field".equals(elemType))
    {
      convertedComp = convertField(paramComp);
    }
    else if ("prompt".equals(elemType))
    {
      convertedComp = convertPrompt(paramComp);
    }
    else if ("variable".equals(elemType))
    {
      convertedComp = convertVariable(paramComp);
    }
    else
    {
      LogFile.println("WARNING AbstractNew2OldTransformer.flattenStructure() Unrecognized type: " + elemType);
    }

    // Text is never wrapped, even when delimiters are required, so literal text stays unbraced
    // between the braced references.
    if (requireDelim && ! "text".equals(elemType))
    {
      flatBuffer.append("{").append(convertedComp).append("}");
    }
    else
    {
      flatBuffer.append(convertedComp);
    }
  }

  /**
   * A name 'Node' yields '%Node'.
   */
  protected StringBuffer convertVariable (Nova structElem) throws NoSuchItemException
  {
    return new StringBuffer("%").append(structElem.getProperty("name"));
  }

  /**
   * The name is recorded before insert is checked, so it is recorded even when insert is
   * unrecognised and the returned buffer stays empty.
   */
  protected StringBuffer convertPrompt (Nova structElem) throws NoSuchItemException
  {
    StringBuffer flatBuffer = new StringBuffer();

    String promptName = (String)structElem.getProperty("name");

    if (_extData != null)
    {
      _extData.addPromptName(promptName);
    }

    String insertValue = (String)structElem.getProperty("insert");
    // insert 'value' gives '$prompt.NAME'; 'label' wraps the same reference as
    // 'CONVERSION($prompt.NAME)'.
    if ("value".equals(insertValue))
    {
      flatBuffer.append("$prompt.").append(promptName);
    }
    else if ("label".equals(insertValue))
    {

      // we need to write a conversion statement
      flatBuffer.append("CONVERSION").append("(").append("$prompt.").append(promptName).append(")");
    }
    else
    {
      LogFile.println("WARNING AbstractNew2OldTransformer.convertPrompt() Unrecognized label value: " + insertValue);
    }

    return flatBuffer;
  }

  protected StringBuffer convertField (Nova structElem) throws NoSuchItemException
  {
    StringBuffer flatBuffer = new StringBuffer();

    String fieldName = (String)structElem.getProperty("name");

    if (Boolean.toString(false).equals(structElem.getProperty("convert")))
    {
      if (Boolean.toString(false).equals(structElem.getProperty("list")))
      {
        flatBuffer.append("@").append(fieldName);
      }
      else
      {
        flatBuffer.append("$selected_rows.").append(fieldName);
      }
    }
    else
    {
      // the field is converted
      if (Boolean.toString(false).equals(structElem.getProperty("list")))
      {
        flatBuffer.append("CONVERSION").append("(").append("@").append(fieldName).append(")");
      }
      else
      {
        flatBuffer.append("CONVERSION").append("(").append("$selected_rows.").append(fieldName).append(")");
      }
    }

    return flatBuffer;
  }

}
